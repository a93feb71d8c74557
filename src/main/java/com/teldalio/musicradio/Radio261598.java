/*
 * Runs the screen for one radio playlist: it shows the tracks in a RecyclerView, drives playback
 * through a bound AudioService and manages downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by the Radio261598_PlaylistManager service, which answers with local broadcasts handled
 * by PlaylistManagerReceiver. Each new playlist is pushed into the audio service by
 * syncServicePlaylist, and playback state comes back through AudioServiceReceiver, which updates
 * the title, time, seek bar, play/pause buttons and list. onStart binds the audio service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them, so every
 * other callback may run while the service is unbound and checks audioService for null. Track info
 * is shown with two managed dialogs: a progress dialog starts a background task, and the task's
 * listener replaces it with the info dialog.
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
 * The activity serves as the click, item-click and context-menu listener for the PlaylistAdapter,
 * which refreshList builds with this object in all three roles.
 */
public class Radio261598 
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Ids for the managed dialogs: the "getting" dialog is shown while a task reads metadata, and
	 * its result replaces it with the track info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * ringtone request.
	 */
	private static final int ACTIVITY_REQUEST_WRITE_SYSTEM_SETTINGS_POST_M = 50;

	private static boolean enabled = true;
	
	/**
	 * Stays -1 until onCreate fills in the default station id, which supplies the fallback name
	 * for shared text.
	 */
	int stationId = -1;

	/**
	 * A ringtone request remembered across permission dialogs: the type (1 ringtone, 2
	 * notification, 3 alarm, matching the context menu groups) also serves as the permission
	 * request code, and -1 in either field means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Can be swapped for the service's own instance when both describe the same playlist, so both
	 * sides see one current index and state.
	 */
	private Playlist playlist;

	/**
	 * Set from the binder on connection; it is null before the first connection and after
	 * onDestroy, which is why callers test it.
	 */
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Guards unbindService in onStop; serviceBinding (below) stops onStart from binding a second
	 * time while a bind is still in progress.
	 */
	private boolean serviceBound;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private TrackInfoLoader cacheHelper;

	private AudioServiceReceiver audioServiceReceiver;

	private Runnable progressUpdater;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	
	/**
	 * The inflated view of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the dialog's contents so that they can be written to the saved
	 * state and shown again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched; it is saved in the instance state so that the fetch
	 * restarts after recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * A url compared by isNewHtml; live streams matching it skip the status query and show an
	 * empty status.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track list is expanded and persisted by the playlist manager service rather
	 * than built directly from resources.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set when the configuration is retained and cleared again in onPause.
	 */
	private boolean retainingConfig;

	private SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * The refresh action item, kept only when a refresh action is needed; the progress flag defers
	 * the spinner until the menu exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	
	/**
	 * One Toast reused by showToast, so a new message replaces the old one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Cached title view; playTrack and onStop set it to null so that syncPlaybackUi writes a fresh
	 * title.
	 */
	private TextView titleView;
	/**
	 * The last title text shown, saved in the instance state and reapplied in onCreate.
	 */
	private String statusText;

	/**
	 * Initial tint values, overwritten by applyToolbarColor from the theme or the toolbar swatch.
	 */
	private int themeColor = -536870913;

	private int accentColor = -536870913;

	private int toolbarColor;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private boolean serviceBinding = false;

	private CacheSyncTask cacheTask;

	private boolean ringtoneMenuEnabled = false;

	private boolean notificationMenuEnabled = false;

	private boolean alarmMenuEnabled = false;

	private boolean shareMenuEnabled = true;

	private boolean showShareAction = true;

	/**
	 * Toggled on each blink tick so the time label alternates between visible and invisible while
	 * paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the thread that created it, which
	 * dialog calls from background listeners need.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when none; it is used
	 * once and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	
    /**
     * Receives the AudioService binder, adopts or hands over the playlist, and performs any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder binder) {
			// The service instance is taken from the binder's serviceRef; get() may yield null, so
			// the code below checks audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshes title, time and buttons from the service before any playlist is exchanged.
			syncPlaybackUi();
			// A paused service playing this playlist starts the blinker so the time label flashes.
			if (audioService != null && isPlayingThisPlaylist()){
				if (audioService.getState() == AudioService.PlaybackState.Paused){
					if (blinker != null)
						blinker.start();
				}
			}
			if (playlist != null && audioService != null){
				Playlist svcPlaylist = audioService.getPlaylist();
				// If the service holds a non-empty playlist that is the same as ours, its instance
				// is adopted and the adapter is pointed at it, so the list shows the service's
				// current track; a non-empty but different service playlist is left alone.
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					boolean fromService = playlist.isSameAs(svcPlaylist);
					if (fromService){
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null){
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				
				else {
					// When the service has no playlist or an empty one, it is given ours without
					// auto-play.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
	
				}
				// Auto-play starts the requested track only if the service is stopped, or paused
				// on another playlist; for example, with autoPlayTrack 2 and the service paused on
				// this same playlist, nothing starts and the request is discarded.
				if (autoPlayTrack >= 0){
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst){
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
		
	};

	/**
	 * Binds the cache service, sets its current cache file and preloads this screen's cache file;
	 * the disconnect callback clears the reference flags.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName arg0, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio261598_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheHelper = null;
		}
		
	};

	/**
	 * The blink task toggles the time label; a null label (not yet found) skips the tick without
	 * flipping blinkVisible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (timeCurrentView != null){
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
		
	});

	public Radio261598(){
		// The progress updater polls the service position and reposts itself every 1000 ms while
		// the service reports playing, so it stops on its own once playback ends.
		progressUpdater = new Runnable(){

			@Override
			public final void run() {
				if (audioService != null){
					if (seekBar != null){
						int seekPos = audioService.getPosition();
						// A position of -1 means the service has no position yet, so the label
						// shows 0:00.
						if (seekPos != -1){
							seekBar.setProgress(seekPos);
							setTimeText(TimeFormatter.format(seekPos));
						}
						else {
							seekBar.setProgress(seekPos);
							setTimeText("0:00");
						}
						if (audioService.isPlaying()){
							// The updater reposts through the seek bar when one exists, and
							// otherwise through the time label.
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
					else {
						int seekPos = audioService.getPosition();
						if (seekPos != -1){
							setTimeText(TimeFormatter.format(seekPos));
						}
						else {
							setTimeText("0:00");
						}
						if (audioService.isPlaying()){
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
			
		};
			
	}

	/**
	 * Builds the "listening to" text for an item: the track title with artist, album and year when known,
	 * followed by the url if the item shares it. An item without a title is described by its url.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live,
				// 1999)"; with artist "Band" as well it gives "Song (Band, Live, 1999)".
				if (haveArtist || haveAlbum || haveYear) {
					text = trackTitle + " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum)
							text += ", " + album;
						if (haveYear)
							text += ", " + year;
					}
					else {
						if (haveAlbum)
							text += album;
						if (haveYear)
							text += haveAlbum ? ", " + year : year;
					}
					text += ")";
				}
				else {
					text = trackTitle;
				}
				// A shareable uri is appended after a space, so the shared text carries a link to
				// the track.
				if (item.hasShareableUri()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else {
				String urlTitle = item.uri;
				if (urlTitle != null && urlTitle.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is formatted into the listening_to resource even when it is empty.
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * The storage step of setting a ringtone: with storage permission the sound is set at once;
	 * otherwise a rationale dialog may be shown first, then the system permission request runs
	 * with the type as its request code, which onRequestPermissionsResult maps back.
	 */
	private void requestRingtonePermission(int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		// set the ringtone right away when storage can be written
		if (hasPermission){
			switch (type){
				case 1:
					setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Clears the pending request after the direct path, since no permission callback will
			// follow.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
		else {
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShow){
				// explain why the permission is needed before asking for it
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								// launch the dialog that requests permission
								ActivityCompat.requestPermissions(Radio261598.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// A negative answer or any other button drops the pending request
								// so no later callback acts on it.
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
					
				}, new DialogInterface.OnCancelListener(){

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
					
				});
			}
			else {
				// launch the dialog that requests permission
				ActivityCompat.requestPermissions(Radio261598.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist file; the result comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is in milliseconds; 86400000 is
	 * one day.
	 */
	private void loadPlaylist(long maxAge) {
		Intent mi = new Intent("com.teldalio.musicradio.Radio261598.PlaylistManager.action.LOAD", null, Radio261598.this, Radio261598_PlaylistManager.class);
		mi.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261598_playlist.json");
		mi.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(mi);
	}
	
	/**
	 * Called with a stream status from the live-stream task; clearing infoTask and pendingItem
	 * first ends the fetch, so onSaveInstanceState no longer saves the item.
	 */
	private void showTrackInfo(final AudioItem item, final StreamStatus status){
		infoTask = null;
		pendingItem = null;
		handler.post(new Runnable() {

			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// Compares by reference with the shared empty status; a null or empty status gives
				// a title-only dialog with no status section.
				if (status == null || status == StreamStatus.empty())
					trackInfoTitle = item.title;
				else {
					String sep = System.getProperty("line.separator");
					String title = item.title;
					// A non-empty song title is appended after a blank line, e.g. "Station", blank
					// line, "Now Song".
					if (status.getSongTitle().length() > 0){
						title += sep + sep + status.getSongTitle();
					}
					trackInfoTitle = title;
				}
				StringBuilder builder = new StringBuilder();
				if (status == null || status == StreamStatus.empty()){
					builder.append("");
				}
				else {
					String sep = System.getProperty("line.separator");
					// The status section lists online state, current and unique listeners, peak,
					// maximum and bitrate, one per line with no trailing separator.
					builder.append(getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep);
					builder.append(getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)).append(sep);
					builder.append(getString(R.string.metadata_peak_listeners, status.peakListeners)).append(sep);
					builder.append(getString(R.string.metadata_max_listeners, status.maxListeners)).append(sep);
					builder.append(getString(R.string.metadata_bitrate, status.bitrate));
				}
				trackInfoShoutcast = builder.toString();
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewHtml(item.uri);
			}
			
		});
	}
	
	/**
	 * Sets the shuffle mode on our playlist and on the service's playlist, and stores its name
	 * under PLAYLIST_MODE in the shared preferences; commit writes synchronously.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {	
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist pl = (audioService != null ? audioService.getPlaylist() : null);
		if (pl != null)
			pl.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same as setPlaylistMode for repeat: the service goes through its setter and the name is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {	
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One listener serves both buttons, so it tells OK from Cancel by the which argument; the
	 * cancel listener covers back-press or tapping outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog dlg = new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).
			create();
		dlg.show();
	}

	@Override
	protected boolean isDetailActivity(){
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent counts as reachable according to the shared checker for the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Radio261598_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	/**
	 * Evaluates to "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Shows pause while this playlist is playing and play otherwise; a playing service on another
	 * playlist counts as not playing here. The buttons are looked up lazily and skipped when
	 * absent.
	 */
	private void updatePlayPauseButtons(boolean isPlaying){
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null){
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null){
			if (isPlaying){
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null){
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null){
			if (isPlaying){
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null url that differs from lastBadHtml; with lastBadHtml null, every
	 * non-null url counts as new.
	 */
	private boolean isNewHtml(String url){
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Settings step of setting a ringtone on API 23 and later: after confirmation it opens the
	 * system write-settings screen for this package, and onActivityResult continues with the
	 * storage step.
	 */
	private void requestWriteSettingsPermission(int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						// launch the settings app
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.teldalio.musicradio"));
						startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SYSTEM_SETTINGS_POST_M);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
			
		}, new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			
		});
	}
	
	/**
	 * Null or empty messages are ignored; the toast is created once with empty text and then
	 * reused.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a click on a row no longer bound, are ignored.
		if (position < 0)
			return;
		playTrack(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for a row; each entry's item id is the row position and its group
	 * id selects the action in onContextItemSelected (6 info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share).
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists; a null item still gets the
				// generic header and the other entries.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry requires telephony hardware as well as the enabled flag.
			if (ringtoneMenuEnabled && hasCellularService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Picks the control tint: -1 means take the text color of the toolbar theme, if one resolves,
	 * and any other value is used directly. The accent color starts from that tint and is replaced
	 * by the theme's accent when a theme resolves. The play, pause and stop icons and the title
	 * and time text are then tinted.
	 */
	private void applyToolbarColor(int swatchTitleColor) {
		if (swatchTitleColor == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			themeColor = swatchTitleColor;
		}
		
		accentColor = themeColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}
		
		ImageView playButtonView  = (ImageView) findViewById(R.id.play);
		if (playButtonView != null){
			playButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
		if (pauseButtonView != null){
			pauseButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null){
			titleView.setTextColor(themeColor);
		}

		TextView timeView  = (TextView)  findViewById(R.id.time_current);
		if (timeView != null){
			timeView.setTextColor(themeColor);
		}
		
		ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
		if (stopButtonView != null){
			stopButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

	}
	
	@Override
	protected void setContentView(){
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Checks each precondition in turn and shows a toast for the first one that fails: mounted
	 * storage, a playlist, a valid item, not a live stream, and telephony for the ringtone type.
	 * Then it starts SetRingtoneService with the item, folder and type; results come back to
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int listIndex, int ringtoneType) {
		if (!isExternalStorageMounted()){
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// get the selected item from the list
		if (playlist == null){
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
		if (item == null){
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()){
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE){
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent i = new Intent(this, SetRingtoneService.class);
		i.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
		i.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		i.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(i);
	}

	/**
	 * The time label is looked up lazily and left alone if the layout has none.
	 */
	private void setTimeText(String s) {
		if (timeCurrentView == null){
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null){
			timeCurrentView.setText(s);
		}
	}
	
	/**
	 * Back from the write-settings screen: if writing is now allowed and a request is still
	 * pending, it continues with the storage step; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode){
			case ACTIVITY_REQUEST_WRITE_SYSTEM_SETTINGS_POST_M:
				boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings){
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
						requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
				}
				else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands our playlist to the service and sends a play action
	 * for the current index; pause and stop send their actions. Prev and next go through the
	 * service when it plays our playlist, and otherwise move our playlist's index and redraw the
	 * list. The shuffle and repeat indicators cycle their modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null){
			int id = view.getId();
			if (id == R.id.play) {
				// Each service action is sent with startService using the action and class the
				// service reports, so the command reaches that same service.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					Intent i = new Intent(audioService.getPlayAction(), null, Radio261598.this, audioService.getClass());
					// Without a playlist the track index defaults to 0.
					i.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
					startService(i);
					
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, Radio261598.this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, Radio261598.this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()){
					Intent i = new Intent(audioService.getPrevAction(), null, Radio261598.this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()){
					Intent i = new Intent(audioService.getNextAction(), null, Radio261598.this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode currentMode = getPlaylistMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the current
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode){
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

	/**
	 * Dispatches a context action: the item id is the row position and the group id is the action.
	 * Groups that are matched return true even when their work is skipped; other groups go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			boolean handled = false;
			switch (groupId){
				case 1:
					// The write-settings step comes first when settings cannot be written;
					// otherwise the request goes straight to the storage permission step.
					if (ringtoneMenuEnabled){
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings)
							requestRingtonePermission(1, position);
						else
							requestWriteSettingsPermission(1, position);
					}
					handled = true;
					break;
				case 2:
					if (notificationMenuEnabled){
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings)
							requestRingtonePermission(2, position);
						else
							requestWriteSettingsPermission(2, position);
					}
					handled = true;
					break;
				case 3:
					if (alarmMenuEnabled){
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings)
							requestRingtonePermission(3, position);
						else
							requestWriteSettingsPermission(3, position);
					}
					handled = true;
					break;
				case 4:
					// Shares the row's now-playing text as plain text; a missing playlist or item
					// shows a toast instead.
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = getNowPlayingText(audioItem);
								if (text.length() == 0)
									text = getString(R.string.listening_to, StationNames.getName(this, stationId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					handled = true;
					break;
				// Only records the item and opens the progress dialog; onPrepareDialog starts the
				// actual metadata task.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null){
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				// Download-then-play: a pending play intent for AudioService is built with the
				// track index, the playlist id, the manager prefix and a pending load intent, so
				// the service can reload this playlist when the download completes. The two
				// RequestCodes.next() calls give the two pending intents different request codes
				// so they stay separate.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// generate a play intent for the selected audio item
							int requestCode = RequestCodes.next();
							Playlist p = playlist;
							String trackTitle = audioItem.title;
							Intent i = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, Radio261598.this, AudioService.class);
							i.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
							i.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
							if (p != null)
								i.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", p.id);
							i.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261598_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
								i.putExtra("com.teldalio.musicradio.extra.TITLE", trackTitle);
							Intent loadIntent = Radio261598_PlaylistManager.createLoadIntent(this, "Radio261598_playlist.json");
							i.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, i, 0);
							if (playPendingIntent != null) {
								// Through the bound cache service when there is one; otherwise
								// through a DOWNLOAD intent carrying the uri and the auto-play
								// intent.
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
								}
								else {
									Intent si = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									si.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
									si.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
									si.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(si);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					handled = true;
					break;
				// Download without playing, again through the bound service or a DOWNLOAD intent
				// with AUTOPLAY false.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							Intent i;
							if (audioCacheService == null){
								i = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
								startService(i);
							}
							else {
								audioCacheService.download(audioItem.uri);
							}
						}
					}
					handled = true;
					break;
				// Cancel works only while the cache service is bound; without it the item is
				// ignored.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					handled = true;
					break;
				case 14:
				case 15:
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				// Pause, stop and reset act only when the row is the current index of the playlist
				// the service is playing.
				case 16:
					{
						if (audioService != null && playlist != null) {
							boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
							if (isPlaying) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case 17:
					{
						if (audioService != null && playlist != null) {
							boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
							if (isPlaying) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case 18:
					{
						if (audioService != null && playlist != null) {
							boolean notifyChange = false;
							boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
							if (isPlaying) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								notifyChange = true;
								// Reset sets the stored progress to 0; for the current track it
								// also stops playback, and for other rows the list is redrawn only
								// when the cache service is bound.
								if (audioCacheService != null)
									audioCacheService.setItemProgress(playlist.getUri(position), 0);
							}
							else {
								if (audioCacheService != null){
									audioCacheService.setItemProgress(playlist.getUri(position), 0);
									notifyChange = true;
								}

							}
							if (notifyChange){
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				// Deletes the cached file, through the bound service or a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null){
							Intent i;
							if (audioCacheService == null){
								i = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
								startService(i);
							}
							else {
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
					handled = true;
					break;
			}
			if (handled)
				return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen and chooses the playlist source. Saved state is restored before loading,
	 * because the load age depends on whether a track info dialog is showing or pending. If the
	 * manager is idle, an expandable playlist is loaded from its file, while a fixed one is built
	 * from the resource arrays and shown at once. If the manager is busy, its broadcast will
	 * supply the playlist later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio261598_activity_title);

		// Inflates the radio control row into the stub; with NO_ID the inflated view keeps its own
		// id.
		ViewStub controlViews = (ViewStub) findViewById(R.id.music_controls);
		if (controlViews != null) {
			controlViews.setLayoutResource(R.layout.radio_controls);
			controlViews.setInflatedId(ViewStub.NO_ID);
			View inflatedView = controlViews.inflate();
			if (inflatedView == null)
				controlViews.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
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
		// The list view is required; a layout without R.id.recycler fails here.
		recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
		if (stationId == -1)
			stationId = StationNames.getDefaultId(this);

		boolean pendingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			pendingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null){
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

    	// Despite the name, true means the manager is already loading or expanding, so no new load
    	// is started.
    	boolean readyToLoad = Radio261598_PlaylistManager.isLoadingOrExpanding(this);
    	if (!readyToLoad) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Radio261598_track_types, R.array.Radio261598_track_files);
    		if (playlistExpandable) {
				needRefreshAction = true;
    			// With no dialog showing or pending, the saved file may be up to one day (86400000
    			// ms) old; otherwise 0 is passed.
    			boolean useMaxAge = !showingTrackInfo && !pendingTrackInfo;
    			loadPlaylist(useMaxAge ? 86400000 : 0);
    		}
    		else {
    			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    			builder.name = "Radio261598/radio_playlist_2";
    			Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio261598_track_files, R.array.Radio261598_track_titles, R.array.Radio261598_track_descriptions, R.array.Radio261598_track_types);
    			resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    			resourceBuilder.shuffleMode = getPlaylistMode();
    			resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
    			resourceBuilder.ownerClassName = getClass().getName();
    			playlist = resourceBuilder.build();
    			refreshList();
    		}
    	}
    	else  {
			if (savedInstanceState == null) {
	    		// Only a fresh start recomputes expandability; after recreation the restored flags
	    		// are kept.
	    		playlistExpandable = Playlist.isExpandable(this, R.array.Radio261598_track_types, R.array.Radio261598_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio261598_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
    	}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// Applies the theme-derived tint until a toolbar swatch arrives in onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	/**
	 * Creates the managed dialogs. The info dialog inflates a new view each time, which
	 * onPrepareDialog fills. Both of its close paths clear showingTrackInfo so the dialog is not
	 * reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id){
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				{
					dialog = new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
	
							@Override
							public final void onClick(DialogInterface arg0, int arg1) {
								showingTrackInfo = false;
							}
							
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener(){
	
							@Override
							public final void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
							
						}).
						create();
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					// Cancelling the progress dialog cancels a running task and forgets the item;
					// with no task, nothing is cleared.
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
	
						@Override
						public final void onCancel(DialogInterface arg0) {
							if (infoTask != null){
								infoTask.cancel(true);
								infoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
						
					});
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar or removed. The refresh item is kept only when a
	 * refresh action is needed, and a refresh started before the menu existed
	 * (startProgressWhenReady) shows its progress now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
    	if (showShareAction){
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null){
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (shareItem != null) {
	    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	    	}
    	}
    	else {
			menu.removeItem(R.id.share);
    	}
    	if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
    	}
    	else {
			refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (infoTask != null){
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles toolbar actions. Repeat choices count as handled only with a playlist; the shuffle
	 * choices fall through to the superclass after being applied.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				{
					// save the topmost visible track index
					saveListPosition();
					expandPlaylist();

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.share:
				{
					String nowPlaying = "";
					// Sharing uses the service's now-playing text when it has a track, skipping
					// the no_track placeholder, plus any shareable uri. Otherwise it uses our
					// playlist's current item, and finally the station name.
					if (audioService == null || !audioService.hasTrack()) {
						if (playlist != null && playlist.getCurrentIndex() != -1)
							nowPlaying = getNowPlayingText(playlist.getCurrentItem());
					}
					else {
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							nowPlaying = getString(R.string.listening_to, title);
						AudioItem item1 = audioService.getCurrentItem();
						if (item1 != null && item1.hasShareableUri()) {
							if (nowPlaying.length() > 0)
								nowPlaying += " ";
							nowPlaying += item1.uri;
						}
					}
					if (nowPlaying.length() == 0)
						nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					startActivity(intent);
				}
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null){
					Intent i = new Intent(audioService.getStopAction(), null, Radio261598.this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The scroll position is saved on every pause so that refreshList can restore it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Fills the managed dialogs before each display. For the info dialog, each field shows its
	 * heading, divider and text when non-empty and hides all three otherwise. For the progress
	 * dialog it starts the task that matches the item type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);
		switch (id){
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo || trackInfoView == null)
					break;
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0){
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistView != null){
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistView != null)
							artistView.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0){
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumView != null){
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumView != null)
							albumView.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0){
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearView != null){
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearView != null)
							yearView.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null){
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null)
							shoutcastView.setVisibility(View.GONE);
					}

					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0){
						if (descHeading != null)
							descHeading.setVisibility(View.VISIBLE);
						if (descLine != null)
							descLine.setVisibility(View.VISIBLE);
						if (descView != null){
							descView.setText(trackInfoDescription);
							descView.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null){
								// Posted so that the saved scroll offset is applied after the
								// dialog has been laid out.
								scroll.post(new Runnable(){

									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}

								});
							}
						}
					}
					else {
						if (descHeading != null)
							descHeading.setVisibility(View.GONE);
						if (descLine != null)
							descLine.setVisibility(View.GONE);
						if (descView != null)
							descView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingItem;
				// With no item to fetch, the dialog is removed through the handler instead of
				// directly from within prepare.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}

						});
					}
					break;
				}
				// Live streams query stream status unless their url matches lastBadHtml, in which
				// case an empty status is shown right away.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)){
						pendingItem = item;
						StreamInfoTask2 statusTask = new StreamInfoTask2(new StreamInfoTask2.Listener() {

							@Override
							public void onStreamStatus(StreamStatus status) {
								showTrackInfo(item, status);
							}

						});
						infoTask = statusTask;
						statusTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, StreamStatus.empty());
					}
				}
				else {
					pendingItem = item;
					// The listener for file metadata, shared by the asset and stream tasks: it
					// ends the fetch and closes the progress dialog. It then opens the info
					// dialog, using the item title when no title was read and leaving the status
					// section empty.
					TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {

						@Override
						public void onTrackInfo(String title, String album, String artist, String year) {
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						infoTask = assetTask;
						try {
							String assetUrl = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder, e.g. folder
							// "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
							// uses the uri alone.
							String filename = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + assetUrl : assetUrl;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
									
								});
							}
						}
					}
					else {
						StreamInfoTask streamTask = new StreamInfoTask(infoListener);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the pending ringtone type from requestRingtonePermission; a grant sets
	 * that sound for the remembered track, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
			    break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			    break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
			    break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * On return to a stopped screen, an expandable playlist checks the manager's saved status: an
	 * expanded list is expanded again, and a saved one is reloaded with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// continue a pending playlist expansion, or reload a saved playlist
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio261598_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Keys must match those read in onCreate. The dialog's scroll offset is captured only while it
	 * is showing, so otherwise the last stored offset is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null){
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * True only when both objects exist and the service's playlist is the same as ours.
	 */
	private boolean isPlayingThisPlaylist(){
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A swatch colour other than -1 colours the control bar, and the title colour is passed on to
	 * applyToolbarColor, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor){
		if (swatchRgb != -1){
			toolbarColor = swatchRgb;
			LinearLayout menuBar = (LinearLayout) findViewById(R.id.music_controls);
			if (menuBar != null)
				menuBar.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(swatchTitleColor);
	}
	
	/**
	 * Reads the player type, binds AudioService with a START intent unless a bind is done or
	 * underway, registers each local receiver once, and syncs the UI from any service already
	 * connected.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding){
			serviceBinding = true;
			Intent byandex = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
			byandex.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
			bindService(byandex, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null){
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null){
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null){
			IntentFilter ringtoneFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null){
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null){
			IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null){
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		syncPlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds and unregisters everything registered in onStart, and drops cached views
	 * so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio261598_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null){
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound){
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null){
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null){
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null){
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	
	@Override
	protected void onUserLeaveHint(){
	}

	/**
	 * Plays a row: it sets our current index and reads the track through the adapter, then hands
	 * our playlist to the service and sends a play action for that index. If the service is not
	 * bound, the play intent is also used to bind it, and the connection callback syncs the UI.
	 */
	private void playTrack(int position){
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// The adapter must exist and be a PlaylistAdapter; if the adapter returns no track,
		// nothing is sent.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(position) : null;
		if (track != null){
			if (audioService != null){
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				
				Intent i = new Intent(audioService.getPlayAction(), null, Radio261598.this, audioService.getClass());
				i.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
				startService(i);
				
				// forces syncPlaybackUi to refresh the title
				titleView = null;
				
				if (!serviceBound){
					serviceBinding = true;
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					syncPlaybackUi();
				}
			}
		}
	}
	
	/**
	 * Gives the manager a playlist builder's result carrying name, source and modes, then sends
	 * EXPAND with the resource array ids and asks for a save afterwards. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent mi = new Intent("com.teldalio.musicradio.Radio261598.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261598_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio261598/radio_playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio261598_PlaylistManager.setCurrentPlaylist(builder.build());

		mi.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261598_track_files);
		mi.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261598_track_titles);
		mi.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261598_track_descriptions);
		mi.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261598_track_types);
		mi.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261598_playlist.json");
		mi.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(mi);
		
		startRefreshProgress();
		
	}
	
	/**
	 * Shows the current playlist, creating the adapter the first time and reusing it afterwards,
	 * and restores the saved scroll position. Then it performs any pending auto-play, under the
	 * same stopped-or-paused-elsewhere rule as the connection callback.
	 */
	private void refreshList(){
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261598));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null){
			if (audioService != null){
				if (autoPlayTrack >= 0) {
					Playlist svcPlaylist = audioService.getPlaylist();
					boolean playing = playlist.isSameAs(svcPlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && !playing))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				}
				else if (autoPlayFirst) {
					Playlist svcPlaylist = audioService.getPlaylist();
					boolean playing = playlist.isSameAs(svcPlaylist);
					if (audioService.isStopped() || (audioService.isPaused() && !playing))
						playTrack(0);
				}
				else {
					// With nothing to auto-play, it returns before autoPlayFirst is reset.
					return;
				}
				autoPlayFirst = false;
			}
		}
	}

	private boolean canWriteSettings(){
		// Before API 23 (M) there is no separate write-settings permission, so this is true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * The playlist's mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Always OFF, so every reload sets repeat off.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType){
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

	/**
	 * A phone type of PHONE_TYPE_NONE means the device has no telephony radio; when no telephony
	 * manager is available, service is assumed.
	 */
	private boolean hasCellularService() {
	    TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    if (telManager != null){
		    return telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	    }
	    else {
	    	return true;
	    }
	}

	/**
	 * Reads the activity's own preferences ("listIndex", default 0), not the shared file from
	 * getPrefs.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listPosition);
		}
	}
	
	private SharedPreferences getPrefs(){
		return getSharedPreferences("com.teldalio.musicradio.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
	 * the playlist's playback state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == -1)
				listPosition = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);
					if (playlist != null){
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}	
	
	private static boolean isExternalStorageMounted(){
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before the menu has been created there is no item to expand, so the flag defers it until
	 * onCreateOptionsMenu runs.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Static and taking the activity because CacheSyncTask calls it through its owner; false
	 * whenever the cache service is unbound or the url is empty.
	 */
	private static boolean isCachedFile(Radio261598 activity, String url){
		return activity.audioCacheService != null && url != null && url.length() > 0 &&
			new File(activity.audioCacheService.getItemPath(url)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track selected
	 * when the service was playing the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist matches our current one, the index step is skipped. If it does
		// not and is not the same playlist as the new one, the method returns without handing over
		// anything. Otherwise the service's current item is looked up in the new list, first by
		// item and then by uri; for example, a track at index 3 that moved to index 5 makes 5
		// current.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.ensureInitialized();
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist))
						return;
					int currentIndex = svcPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The new playlist takes the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Refreshes the playback UI only while the service plays our playlist. The title is written
	 * only when titleView is null, i.e. after playTrack, onStop or at first display. The progress
	 * updater starts when playing.
	 */
	private void syncPlaybackUi(){
		if (audioService != null && isPlayingThisPlaylist()){
			if (audioService.hasTrack()){
				if (titleView == null){
					setTitleText(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getPosition();
				setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null){
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * The text is also kept in statusText, so it is saved with the instance state and compared by
	 * the receiver.
	 */
	private void setTitleText(String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}
	
	/**
	 * The playlist is handed to the manager through its static setter before SAVE, because the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent mi = new Intent("com.teldalio.musicradio.Radio261598.PlaylistManager.action.SAVE", null, Radio261598.this, Radio261598_PlaylistManager.class);
		mi.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261598_playlist.json");
		Radio261598_PlaylistManager.setCurrentPlaylist(playlist);
		startService(mi);
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Updates the UI from AudioService broadcasts, ignoring all of them while the service plays a
	 * different playlist.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
				intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws for any other
				// string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state){
					// Stopped resets the seek bar and time, stops the blinker and clears a real
					// title; Preparing shows the new title and resets the time; Paused starts the
					// blinker.
					case Stopped:
						{
							if (seekBar == null){
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null){
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && timeCurrentView != null) {
		    					blinker.stop();
		    					timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
						}
						break;
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
	    					blinker.stop();
	    					timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
	    					blinker.start();
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && timeCurrentView != null) {
	    					blinker.stop();
	    					timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null){
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
				}
				// Every state change redraws the list so the row markers follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null){
					int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; while the service is stopped, a new
				// text is shown as empty whenever a real title is currently displayed.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTitleText(text);
			}
			else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTitleText(errorMessage);
			}
		}
		
	}
	
	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces ours, not-loaded
	 * triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured before the playlist is replaced: the service counts as playing ours
				// when it has no playlist or the same one.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Each loaded playlist gets repeat OFF and keeps the current shuffle mode, read
				// before the playlist is swapped.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				final Playlist updatedPlaylist = Radio261598_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A loaded playlist is saved again at once; an expanded one is not, since the
					// EXPAND request already asked the manager to save after expanding.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()){
						if (audioService.getState() == AudioService.PlaybackState.Paused){
							if (blinker != null)
								blinker.start();
						}
					}
				}
			}
			else if ("com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				final Playlist expandedPlaylist = Radio261598_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.teldalio.musicradio.Radio261598.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
				if (extra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status){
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
	 * A background pass that reconciles each cache entry of the playlist with the files on disk
	 * and with the service's playback state. owner must be set before execution. The result says
	 * whether any entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask
			extends AsyncTask<Void, String, Boolean>
	{

		Radio261598 owner;

		@Override
		protected final Boolean doInBackground(Void[] params) {
			boolean updated = false;
			int count;
			if (owner.playlist != null && owner.audioCacheService != null){
				boolean wifiAvailable = NetworkState.isWifi();
				if (owner.audioService != null){
					boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, the current item is the empty item,
					// so no row counts as the current track.
					AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++){
						AudioItem item = owner.playlist.getItem(i);
						if (item != null){
							String url = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							boolean hasCacheItem = owner.audioCacheService.isItemPresent(url);
							CacheItem cacheItem;
							if (hasCacheItem) {
								cacheItem = owner.audioCacheService.getItem(url);
								// A pinned entry whose file no longer exists is unpinned. An
								// unpinned DOWNLOADED entry is reset to NONE if its file is gone,
								// and pinned if it is present.
								if (cacheItem.pinned) {
									// A cached entry whose file is missing
									// is marked uncached.
									boolean exists = isCachedFile(owner, cacheItem.fileName);
									if (!exists) {
										owner.audioCacheService.setItemFlag(url, false);
										updated = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = isCachedFile(owner, cacheItem.fileName);
										if (!exists) {
											owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										else {
											owner.audioCacheService.setItemFlag(url, true);
										}
										updated = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only on Wi-Fi, and only for
								// downloadable items that are not live streams.
								if (wifiAvailable && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING){
									// A PLAYING or STREAMING mark left on any track other than the
									// service's current one is changed to STOPPED.
									if (!playingThisPlaylist || !currentTrack){
										owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playingThisPlaylist && currentTrack){
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming())
										owner.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									else
										owner.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									updated = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service, only the file checks run; playback states are
					// left unchanged.
					count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++){
						AudioItem item = owner.playlist.getItem(i);
						if (item != null){
							String url = item.uri;
							boolean hasCacheItem = owner.audioCacheService.isItemPresent(url);
							if (hasCacheItem) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean exists = isCachedFile(owner, cacheItem.fileName);
									if (!exists) {
										owner.audioCacheService.setItemFlag(url, false);
										updated = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = isCachedFile(owner, cacheItem.fileName);
										if (!exists) {
											owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										else {
											owner.audioCacheService.setItemFlag(url, true);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			return updated ? true : false;
		}

		@Override
		protected final void onCancelled(){
		}

		@Override
		protected final void onPostExecute(Boolean updated){
			// Redraws only if the task was not cancelled and something changed.
			if (!isCancelled()){
				if (updated && owner.recyclerView != null){
			        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

	}
	
	/**
	 * Receives SetRingtoneService's success and error broadcasts, registered in onStart; neither
	 * action triggers any work here.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)){
	        }
	        else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)){
	        }
		}
		
	}
	
}
