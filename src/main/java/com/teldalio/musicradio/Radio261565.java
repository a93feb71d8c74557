/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the service's playlist in step with the activity's own Playlist. onCreate either builds
 * the playlist from resource arrays or asks Radio261565_PlaylistManager to load or expand it, and
 * the result comes back through PlaylistManagerReceiver. onStart binds the service and registers
 * local broadcast receivers, and onStop removes them. Buttons, menus and the list's context menu
 * become intents sent to the audio service or to helper services for ringtones, downloads and
 * playlist files. Track info takes two dialog steps: a progress dialog starts a lookup task, and
 * its result fills the info dialog.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The adapter reports row taps through onItemClick and row context menus through
 * onCreateContextMenu, both with the row position, which the activity also uses as the playlist
 * index.
 */
public class Radio261565
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance of the activity; isParentReachable passes it this activity and the
	 * string "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean defaultFlag = true;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBinding is set once a bind has been requested and, together with serviceBound, keeps
	 * onStart from binding twice; onStop clears both after unbinding. retainingInstance is true
	 * only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean serviceBinding = false, autoPlayPending, retainingInstance;
	/**
	 * Starts at -1 and is filled from StationNames.getDefaultId in onCreate; share actions pass it
	 * to StationNames.getName for the fallback text when there is no track text.
	 */
	int defaultColor = -1;
	/**
	 * Action code (1 ringtone, 2 notification sound, 3 alarm sound) and list position of a set-as
	 * request waiting on a confirm dialog, the system permission prompt or the write-settings
	 * screen; -1 in both means nothing is waiting, and the flows reset them when they finish.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
 
	private Toast toast = null;
	/**
	 * Set by applyToolbarTheme: the tint for the control icons and texts, and the accent derived
	 * from it.
	 */
	private int toolbarColor, themeColor = -536870913, themeAccentColor = -536870913;
	private boolean serviceBound = false, cacheServiceBound;

	
	/**
	 * These flags decide which set-as and share entries onCreateContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true the options menu shows the share action on the bar with its own icon; when false
	 * the share item is removed.
	 */
	private boolean shareOnActionBar = true;
	/**
	 * Flipped on each blink tick: true means the next tick shows the time text, false means it
	 * hides it.
	 */
	private boolean timeTextVisible = false;
	/**
	 * Bound to the thread that constructs the activity; track-info results and lookup failures are
	 * posted through it so the dialog work runs there.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; whichever of
	 * onServiceConnected or refreshList first has both a playlist and the service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Cancelled and dropped in onStop, so a running sync does not outlive the visible activity.
	 */
	private Radio261565.CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
 
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private TrackInfoLoader cacheListener;
 
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshMenuItem;
	/**
	 * refreshNeeded keeps the refresh item in the options menu; playlistExpandable marks a
	 * playlist that onCreate hands to the playlist manager instead of building it from resources;
	 * progressWhenReady remembers a request to show refresh progress made before the menu item
	 * existed.
	 */
	private boolean refreshNeeded, playlistExpandable, progressWhenReady;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView timeCurrentView, trackTitleView;
	/**
	 * Last text put in the title view, kept so it can be saved, restored and compared with the
	 * no-track string.
	 */
	private String statusText;
	/**
	 * The blink timer; startBlinking and stopBlinking run it while the service is paused on this
	 * playlist.
	 */
	private BlinkTimer progressTicker;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	/**
	 * Self-rescheduling position refresh, built in the constructor.
	 */
	private Runnable progressUpdater;

	
	/**
	 * Root view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * showingTrackInfo is true while the info dialog is up and is saved, so it survives
	 * recreation; the trackInfo strings are the dialog's content and trackInfoScrollY is the
	 * description's scroll offset.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The lookup task still running for the info dialog and the item it is for; pendingTrackItem
	 * is saved across recreation.
	 */
	TrackInfoTask pendingInfoTask;
	AudioItem pendingTrackItem;
	/**
	 * URL of the last live stream whose status lookup came back empty; onPrepareDialog skips the
	 * lookup for that same URL and opens the dialog with an empty status instead.
	 */
	volatile String lastBadHtml;
  
  
	/**
	 * Builds the blink runnable, both service connections and the progress updater; they are inner
	 * instances that reach back into this activity, and they exist from construction on, before
	 * onStart binds.
	 */
	public Radio261565()
	{
	// Blinks the time text while playback is paused
	this.progressTicker = new BlinkTimer(new Runnable()
	{
	@Override
	public final void run()
	{
	// timeCurrentView is found lazily in setTimeText, so a tick can arrive before it exists.
	if (Radio261565.this.timeCurrentView != null)
	{
	TextView view;
	int visibility;
	// VISIBLE (0) and INVISIBLE (4) alternate; INVISIBLE keeps the text's space, so the controls
	// row does not shift on each tick.
	if (Radio261565.this.timeTextVisible)
	{
	view = Radio261565.this.timeCurrentView;
	visibility = 0;
	}
	else
	{
	view = Radio261565.this.timeCurrentView;
	visibility = 4;
	}
	view.setVisibility(visibility);
	Radio261565.this.timeTextVisible = !Radio261565.this.timeTextVisible;
	}
	}
	});
	this.audioServiceConnection = new ServiceConnection()
	{
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
	// The binder carries a reference to the service object; audioService is still checked for null
	// below before it is used.
	Radio261565.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
	Radio261565.this.serviceBound = true;
	Radio261565.showsTimeText();
	Radio261565.this.updateNowPlaying();
	// Reconnecting to a service that is paused on this playlist restarts the blink, since the
	// Paused broadcast may have come while the receivers were unregistered.
	if ((Radio261565.this.audioService != null) && (Radio261565.this.isPlayingThisPlaylist()) && (Radio261565.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
	Radio261565.this.startBlinking();
	}
	if ((Radio261565.this.playlist != null) && (Radio261565.this.audioService != null))
	{
	Playlist servicePlaylist = Radio261565.this.audioService.getPlaylist();
	// A null or empty service playlist means the service has nothing to keep, so ours is handed
	// over in the else branch; a non-empty one that differs from ours is left alone.
	if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
	{
	if (Radio261565.this.playlist.isSameAs(servicePlaylist))
	{
	// Adopting the service's own instance makes the activity and the service share one current
	// index and playback state, and the adapter is pointed at the same object.
	Radio261565.this.playlist = servicePlaylist;
	Radio261565.this.audioService.playerType = 3;
	Radio261565.this.audioService.setAutoPlay(Radio261565.isAudioCacheEnabled());
	Radio261565.isAudioCacheEnabled();
	PlaylistAdapter adapter = (PlaylistAdapter)Radio261565.this.recyclerView.getAdapter();
	if (adapter != null) {
	adapter.setPlaylist(servicePlaylist);
	}
	}
	}
	else
	{
	Radio261565.this.audioService.setPlaylist(Radio261565.this.playlist);
	Radio261565.this.audioService.playerType = 3;
	Radio261565.this.audioService.setAutoPlay(Radio261565.isAudioCacheEnabled());
	}
	Radio261565.isAudioCacheEnabled();
	// A launch-intent track plays only when the service is stopped, or paused on another playlist,
	// so playback already running is not cut off; the index is cleared either way so it acts once,
	// and returning skips the track-0 auto-play below.
	if (Radio261565.this.autoPlayTrackIndex >= 0)
	{
	if ((Radio261565.this.audioService.isStopped()) || ((Radio261565.this.audioService.isPaused()) && (!Radio261565.this.playlist.isSameAs(Radio261565.this.audioService.getPlaylist())))) {
	Radio261565.this.playTrackAt(Radio261565.this.autoPlayTrackIndex);
	}
	Radio261565.this.autoPlayTrackIndex = -1;
	Radio261565.this.autoPlayPending = false;
	return;
	}
	// Otherwise a pending auto-play starts from the first track.
	if (Radio261565.this.autoPlayPending)
	{
	Radio261565.this.playTrackAt(0);
	Radio261565.this.autoPlayPending = false;
	}
	}
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
	// Only the flag is cleared; audioService keeps its old reference until onDestroy.
	Radio261565.this.serviceBound = false;
	}
	};
	this.cacheServiceConnection = new ServiceConnection()
	{
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
	// Stores the cache service, names the file it works on with changeCurrentFile and then asks it
	// to preload this activity's cache file.
	Radio261565.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
	Radio261565.this.cacheServiceBound = true;
	Radio261565.this.audioCacheService.changeCurrentFile("audio_cache.dat");
	Radio261565.this.audioCacheService.preloadFile("Radio261565_cache.dat");
	Radio261565.isAudioCacheEnabled();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
	// Clearing cacheListener drops the track loader tied to the lost service.
	Radio261565.this.cacheServiceBound = false;
	Radio261565.this.cacheListener = null;
	Radio261565.isAudioCacheEnabled();
	}
	};
	
	// Reads the service position once a second: each run shows it and posts itself again after
	// 1000 ms only while the service is playing, so a pause or stop ends the loop without extra
	// bookkeeping. A position of -1 shows 0:00.
	this.progressUpdater = new Runnable()
	{
	@Override
	public final void run()
	{
	if (Radio261565.this.audioService != null)
	{
	// With a seek bar the loop reposts on the bar; without one it reposts on the time view.
	if (Radio261565.this.seekBar != null)
	{
	int position = Radio261565.this.audioService.getPosition();
	if (position != -1)
	{
	Radio261565.this.seekBar.setProgress(position);
	Radio261565.this.setTimeText(Radio261565.formatTime(position));
	}
	else
	{
	Radio261565.this.seekBar.setProgress(position);
	Radio261565.this.setTimeText("0:00");
	}
	if (Radio261565.this.audioService.isPlaying()) {
	Radio261565.this.seekBar.postDelayed(Radio261565.this.progressUpdater, 1000L);
	}
	return;
	}
	Radio261565.showsTimeText();
	int position = Radio261565.this.audioService.getPosition();
	if (position != -1) {
	Radio261565.this.setTimeText(Radio261565.formatTime(position));
	} else {
	Radio261565.this.setTimeText("0:00");
	}
	if (Radio261565.this.audioService.isPlaying()) {
	Radio261565.this.timeCurrentView.postDelayed(Radio261565.this.progressUpdater, 1000L);
	}
	}
	}
	};
	}
  
	/**
	 * Share text for one item, wrapped in the listening_to string. A titled item with tags gets
	 * them in brackets in the order artist, album, year, comma-separated and skipping empty ones;
	 * for example title Song, no artist, album Live, year 1999 gives "Song (Live, 1999)". A
	 * shareable URI is appended after a space. Without a title the URI alone is used, and a null
	 * item gives an empty text inside the string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
	String text = "";
	if (audioItem != null)
	{
	String title = audioItem.title;
	if ((title != null) && (title.length() > 0))
	{
	String artist = audioItem.artist;
	String album = audioItem.album;
	String year = audioItem.year;
	boolean hasArtist = (artist != null) && (artist.length() > 0);
	boolean hasAlbum = (album != null) && (album.length() > 0);
	boolean hasYear = (year != null) && (year.length() > 0);
	// Only the first present part goes in without a leading comma, which is why the branches start
	// from artist, then album, then year.
	if (hasArtist || hasAlbum || hasYear)
	{
	String details = title + " (";
	if (hasArtist)
	{
	details = details + artist;
	if (hasAlbum) {
	details = details + ", " + album;
	}
	if (hasYear) {
	details = details + ", " + year;
	}
	}
	else if (!hasAlbum)
	{
	if (hasYear) {
	details = details + year;
	}
	}
	else
	{
	details = details + album;
	if (hasYear) {
	details = details + ", " + year;
	}
	}
	title = details + ")";
	}
	// Appends the URI after a space only when the item reports a shareable URI.
	text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
	}
	else
	{
	String uri = audioItem.uri;
	if ((uri != null) && (uri.length() > 0)) {
	text = audioItem.uri;
	}
	}
	}
	return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of a set-as request, reached once system settings may be written. request is the
	 * action code 1, 2 or 3 and position the list index; both are stored first so the confirm
	 * dialog and onRequestPermissionsResult can pick them up.
	 */
	private void startRingtoneAction(int request, int position)
	{
	this.pendingPermissionRequest = request;
	this.pendingPermissionType = position;
	// 0 is PERMISSION_GRANTED; without storage write permission the method asks for it and
	// returns, and the ringtone is set later from onRequestPermissionsResult using the same
	// request code.
	if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
	{
	if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
	{
	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
	{
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	switch (which)
	{
	// -1 is the dialog's positive button and -2 its negative one; only OK goes on to the system
	// prompt, with the stored action code as request code.
	case -1: 
	ActivityCompat.requestPermissions(Radio261565.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio261565.this.pendingPermissionRequest);
	return;
	case -2: 
	default: 
	Radio261565.this.pendingPermissionRequest = -1;
	Radio261565.this.pendingPermissionType = -1;
	return;
	}
	}
	};
	showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, new DialogInterface.OnCancelListener()
	{
	@Override
	public final void onCancel(DialogInterface dialog)
	{
	Radio261565.this.pendingPermissionRequest = -1;
	Radio261565.this.pendingPermissionType = -1;
	}
	});
	return;
	}
	ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, request);
	return;
	}
	// With the permission held, action codes map to ringtone types 1, 2 and 4, the values
	// getRingtoneTypeName accepts, and the pending state is then cleared because the request is
	// done.
	switch (request)
	{
	case 1: 
	setAsRingtoneType(position, 1);
	break;
	case 2: 
	setAsRingtoneType(position, 2);
	break;
	case 3: 
	setAsRingtoneType(position, 4);
	break;
	default: 
	break;
	}
	this.pendingPermissionRequest = -1;
	this.pendingPermissionType = -1;
	}
  
	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than maxAge
	 * milliseconds; callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The outcome arrives
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAge)
	{
	Intent intent = new Intent("com.teldalio.musicradio.Radio261565.PlaylistManager.action.LOAD", null, this, Radio261565_PlaylistManager.class);
	intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261565_playlist.json");
	intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	startService(intent);
	}
  
	/**
	 * Final step of a track-info lookup. The pending task and item are cleared at once because the
	 * lookup is over; the dialog work is posted to uiHandler, where the progress dialog (3) is
	 * removed, the content stored, the scroll reset to the top and the info dialog (2) shown.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamStatus streamStatus)
	{
	this.pendingInfoTask = null;
	this.pendingTrackItem = null;
	if (this.uiHandler != null) {
	this.uiHandler.post(new Runnable()
	{
	@Override
	public final void run()
	{
	Radio261565.this.removeDialog(3);
	Radio261565.this.setTrackInfo(audioItem, streamStatus);
	Radio261565.this.trackInfoScrollY = 0;
	Radio261565.this.showingTrackInfo = true;
	Radio261565.this.showDialog(2);
	Radio261565.this.isNewBadHtml(audioItem.uri);
	}
	});
	}
	}

	private void setTrackInfo(AudioItem audioItem, StreamStatus streamStatus)
	{
	String shoutcastText;
	// StreamStatus.empty() is compared by reference, so only that shared instance counts as having
	// no status.
	if ((streamStatus != null) && (streamStatus != StreamStatus.empty()))
	{
	String separator = System.getProperty("line.separator");
	// With a song title, the dialog title becomes the item title, two line separators and the
	// song, for example "Station", a blank line, then "Song".
	this.trackInfoTitle = streamStatus.getSongTitle().length() > 0 ? audioItem.title + separator + separator + streamStatus.getSongTitle() : audioItem.title;
	// Five lines joined by the line separator: online or offline, current and unique listeners,
	// peak listeners, maximum listeners and bitrate.
	shoutcastText = new StringBuilder()
	.append(getString(streamStatus.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
	.append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamStatus.currentListeners), Integer.valueOf(streamStatus.uniqueListeners))).append(separator)
	.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamStatus.peakListeners))).append(separator)
	.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamStatus.maxListeners))).append(separator)
	.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamStatus.bitrate)))
	.toString();
	}
	else
	{
	this.trackInfoTitle = audioItem.title;
	shoutcastText = "";
	}
	this.trackInfoShoutcast = shoutcastText;
	// Artist, album and year are the item's tags, if any; empty ones hide their rows in the info
	// dialog.
	this.trackInfoArtist = audioItem.artist;
	this.trackInfoAlbum = audioItem.album;
	this.trackInfoYear = audioItem.year;
	this.trackInfoDescription = audioItem.description;
	}
  
	/**
	 * OK and Cancel share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers back presses, so callers reset pending state in both.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
	new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Exactly one of play and pause is shown: pause only when playing is true and the service
	 * plays this playlist, so playback of another playlist leaves play visible here. GONE (8)
	 * frees the space for the other button, and both buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
	boolean showPause = playing && isPlayingThisPlaylist();
	if (this.playButton == null) {
	this.playButton = ((ImageButton)findViewById(R.id.play));
	}
	if (this.playButton != null)
	{
	if (showPause) {
	this.playButton.setVisibility(8);
	} else {
	this.playButton.setVisibility(0);
	}
	}
	if (this.pauseButton == null) {
	this.pauseButton = ((ImageButton)findViewById(R.id.pause));
	}
	if (this.pauseButton != null)
	{
	if (showPause)
	{
	this.pauseButton.setVisibility(0);
	return;
	}
	this.pauseButton.setVisibility(8);
	}
	}

	private static boolean showsSeekBar()
	{
	return false;
	}

	/**
	 * False without a bound cache service or a non-empty name; otherwise the service turns the
	 * name into a path, which is checked on disk.
	 */
	private boolean cacheFileExists(String fileName)
	{
	return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(this.audioCacheService.getItemPath(fileName)).exists();
	}
  
	/**
	 * True when url is non-null and differs from the last live stream URL whose status lookup
	 * failed; a null url gives false.
	 */
	private boolean isNewBadHtml(String url)
	{
	return (url != null) && (!url.equals(this.lastBadHtml));
	}

	private static String formatTime(int position)
	{
	return TimeFormatter.format(position);
	}
  
	/**
	 * First step of a set-as request when the write-settings grant is missing. After the user
	 * confirms, the system settings screen for this package opens with request code 50, and
	 * onActivityResult resumes with the stored action and position if the grant was given.
	 */
	private void requestWriteSettings(int request, int position)
	{
	this.pendingPermissionRequest = request;
	this.pendingPermissionType = position;
	DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
	{
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	switch (which)
	{
	case -1: 
	Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
	intent.setData(Uri.parse("package:com.teldalio.musicradio"));
	Radio261565.this.startActivityForResult(intent, 50);
	return;
	case -2: 
	default: 
	Radio261565.this.pendingPermissionRequest = -1;
	Radio261565.this.pendingPermissionType = -1;
	return;
	}
	}
	};
	showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, new DialogInterface.OnCancelListener()
	{
	@Override
	public final void onCancel(DialogInterface dialog)
	{
	Radio261565.this.pendingPermissionRequest = -1;
	Radio261565.this.pendingPermissionType = -1;
	}
	});
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
	// Does nothing without a service or a new playlist; if the service has no playlist the new one
	// is simply installed.
	if ((this.audioService != null) && (newPlaylist != null))
	{
	Playlist servicePlaylist = this.audioService.getPlaylist();
	if (servicePlaylist != null)
	{
	Playlist.ensureInitialized();
	// When the service is still on the activity's current playlist the index mapping is skipped;
	// when it is on another playlist that is not the same as the new one, the service is left
	// alone.
	if (!servicePlaylist.matches(this.playlist))
	{
	if (!servicePlaylist.isSameAs(newPlaylist)) {
	return;
	}
	// The service playlist's index is kept only if it still points at the item the service is on;
	// otherwise the item is searched in the new playlist, first as an item and then by URI. For
	// example, if the service is on item X and X sits at index 5 in the new list, index becomes 5.
	int index = servicePlaylist.getCurrentIndex();
	if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
	{
	AudioItem currentItem = this.audioService.getCurrentItem();
	if (currentItem != null)
	{
	index = newPlaylist.indexOf(currentItem);
	if (index == -1) {
	index = newPlaylist.indexOfUri(currentItem.uri);
	}
	}
	else
	{
	index = -1;
	}
	}
	// An index not valid for the new playlist, including -1, leaves its current index unchanged.
	if (newPlaylist.isValidIndex(index)) {
	newPlaylist.setCurrentIndex(index);
	}
	}
	// The new playlist takes the service's playback state before it replaces the service's
	// playlist.
	newPlaylist.playbackState = this.audioService.getState();
	}
	this.audioService.setPlaylist(newPlaylist);
	this.audioService.playerType = 3;
	}
	}
	
	/**
	 * Applies the mode to both the activity's and the service's playlist, since they can be
	 * different objects, and stores the enum name under PLAYLIST_MODE with a synchronous commit.
	 * Menu items pass a null message to stay quiet; the shuffle button passes a toast text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
	if (this.playlist != null) {
	this.playlist.shuffleMode = shuffleMode;
	}
	Playlist servicePlaylist;
	if (this.audioService != null) {
	servicePlaylist = this.audioService.getPlaylist();
	} else {
	servicePlaylist = null;
	}
	if (servicePlaylist != null) {
	servicePlaylist.shuffleMode = shuffleMode;
	}
	SharedPreferences preferences = getPrefs();
	if (preferences != null)
	{
	SharedPreferences.Editor editor = preferences.edit();
	if (editor != null) {
	editor.putString("PLAYLIST_MODE", shuffleMode.name());
	editor.commit();
	}
	}
	if ((message != null) && (message.length() > 0)) {
	showToast(message);
	}
	}
	
	/**
	 * The service gets the mode through its setter and the local playlist directly; the name is
	 * stored under REPEAT_MODE, and a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
	if (this.audioService != null) {
	this.audioService.setRepeatMode(repeatMode);
	}
	if (this.playlist != null) {
	this.playlist.repeatMode = repeatMode;
	}
	SharedPreferences preferences = getPrefs();
	if (preferences != null)
	{
	SharedPreferences.Editor editor = preferences.edit();
	if (editor != null) {
	editor.putString("REPEAT_MODE", repeatMode.name());
	editor.commit();
	}
	}
	if ((message != null) && (message.length() > 0)) {
	showToast(message);
	}
	}
	
	/**
	 * One Toast is created lazily and reused, so a new message replaces the one on screen instead
	 * of queueing behind it; 0 is LENGTH_SHORT.
	 */
	private void showToast(String message)
	{
	if ((message != null) && (message.length() > 0))
	{
	if (this.toast == null) {
	this.toast = Toast.makeText(this, "", 0);
	}
	if (this.toast != null)
	{
	this.toast.setText(message);
	this.toast.show();
	}
	}
	}

	private static boolean showsTimeText()
	{
	return true;
	}
	
	/**
	 * A color of -1 means read the text color of the toolbar_theme attribute; if that attribute is
	 * not set, themeColor keeps its previous value. The accent starts equal to themeColor and is
	 * replaced by the theme's accent when the attribute resolves. Play, pause and stop icons are
	 * tinted with SRC_IN, which keeps each icon's shape and replaces its color, and the title and
	 * time texts take the same color.
	 */
	private void applyToolbarTheme(int color)
	{
	if (color == -1)
	{
	int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	if (themeResId != 0)
	{
	color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
	this.themeColor = color;
	}
	}
	else
	{
	this.themeColor = color;
	}
	this.themeAccentColor = this.themeColor;
	int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	if (themeResId != 0)
	{
	this.themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.themeColor);
	}
	ImageView playView = (ImageView)findViewById(R.id.play);
	if (playView != null) {
	playView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView pauseView = (ImageView)findViewById(R.id.pause);
	if (pauseView != null) {
	pauseView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
	}
	TextView titleView = (TextView)findViewById(R.id.track_title);
	if (titleView != null) {
	titleView.setTextColor(this.themeColor);
	}
	TextView timeView = (TextView)findViewById(R.id.time_current);
	if (timeView != null) {
	timeView.setTextColor(this.themeColor);
	}
	ImageView stopView = (ImageView)findViewById(R.id.stop);
	if (stopView != null) {
	stopView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
	}
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid position with an item, not a
	 * live stream, and for type 1 a device with telephony; each failed check shows its own long
	 * toast (1 is LENGTH_LONG). Only then does SetRingtoneService get the item, the playlist
	 * folder and the type.
	 */
	private void setAsRingtoneType(int position, int type)
	{
	if (isExternalStorageMounted())
	{
	if (this.playlist != null)
	{
	AudioItem audioItem;
	if (this.playlist.isValidIndex(position)) {
	audioItem = this.playlist.getItem(position);
	} else {
	audioItem = null;
	}
	if (audioItem != null)
	{
	if (audioItem.type.isLiveStream())
	{
	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 1).show();
	return;
	}
	if ((!hasTelephony()) && (type == 1))
	{
	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
	return;
	}
	Intent intent = new Intent(this, SetRingtoneService.class);
	intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
	intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
	intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
	startService(intent);
	return;
	}
	Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
	return;
	}
	Toast.makeText(this, R.string.error_no_playlist, 1).show();
	return;
	}
	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 1).show();
	}
	
	/**
	 * The view is looked up on first use, and a missing view is ignored.
	 */
	private void setTimeText(String text) {
	if (this.timeCurrentView == null) {
	this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
	}
	if (this.timeCurrentView != null) {
	this.timeCurrentView.setText(text);
	}
	}

	private static boolean showsTrackTitle()
	{
	return true;
	}
	
	/**
	 * The playlist's current index is moved first, so the playlist handed to the service already
	 * points at the track. Nothing is sent unless the adapter has an item at position and the
	 * service reference exists.
	 */
	private void playTrackAt(int position)
	{
	if (this.playlist != null) {
	this.playlist.setCurrentIndex(position);
	}
	PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
	if (((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null) && (this.audioService != null))
	{
	this.audioService.setPlaylist(this.playlist);
	this.audioService.playerType = 3;
	this.audioService.setAutoPlay(false);
	// The service is started with its play action and the index, then bound with the same intent
	// if not bound yet; 1 is BIND_AUTO_CREATE.
	Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
	startService(intent);
	// Clearing the cached title view makes the next updateNowPlaying rewrite the title, because it
	// only sets the title when that view is null.
	this.trackTitleView = null;
	if (!this.serviceBound)
	{
	this.serviceBinding = true;
	bindService(intent, this.audioServiceConnection, 1);
	return;
	}
	updateNowPlaying();
	}
	}
	
	/**
	 * statusText is kept even if the view is missing, so the text still reaches
	 * onSaveInstanceState.
	 */
	private void setTitleText(String text) {
	this.statusText = text;
	if (this.trackTitleView == null) {
	this.trackTitleView = ((TextView)findViewById(R.id.track_title));
	}
	if (this.trackTitleView != null) {
	this.trackTitleView.setText(text);
	}
	}

	private static boolean isAudioCacheEnabled()
	{
	return false;
	}

	/**
	 * Loaded and expanded playlists take this fixed OFF repeat mode in PlaylistManagerReceiver.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
	return Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Accepts only the ringtone types 1, 2 and 4 produced by the action-code mapping; any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
	int resId;
	switch (type)
	{
	case 1: 
	resId = R.string.ringtone;
	break;
	case 2: 
	resId = R.string.notification_sound;
	break;
	case 4: 
	resId = R.string.alarm_sound;
	break;
	default: 
	throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
	}
	return getString(resId);
	}
	
	/**
	 * Gives "radio_event".
	 */
	private static String getAnalyticsEvent()
	{
	return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Rebuilds the playlist from resources through the playlist manager: an empty descriptor with
	 * the same name and modes as in onCreate is published with setCurrentPlaylist before the
	 * service starts, the resource array ids and the JSON file name go in the extras, and
	 * SAVE_AFTER_EXPANDING asks for the result to be saved. Refresh progress shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
	Intent intent = new Intent("com.teldalio.musicradio.Radio261565.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261565_PlaylistManager.class);
	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	builder.name = "Radio261565/radio_playlist_33";
	builder.source = Playlist.PlaylistSource.AUTOMATIC;
	builder.shuffleMode = getPlaylistMode();
	builder.repeatMode = Playlist.RepeatMode.OFF;
	builder.ownerClassName = getClass().getName();
	Radio261565_PlaylistManager.setCurrentPlaylist(builder.build());
	intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261565_track_files);
	intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261565_track_titles);
	intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261565_track_descriptions);
	intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261565_track_types);
	intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261565_playlist.json");
	intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	showRefreshAction();
	}
	
	/**
	 * Builds the adapter on the first call and afterwards only swaps its playlist, then scrolls to
	 * the saved list position.
	 */
	private void refreshList()
	{
	if (this.recyclerView == null) {
	return;
	}
	if (this.recyclerView.getAdapter() == null)
	{
	this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio261565));
	}
	else
	{
	PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
	if (adapter != null) {
	adapter.setPlaylist(this.playlist);
	}
	}
	restoreListScroll();
	// Auto-play is handled here as in onServiceConnected, whichever of the playlist and the
	// service arrives last; without both, the pending values wait.
	if ((this.playlist != null) && (this.audioService != null))
	{
	if (this.autoPlayTrackIndex >= 0)
	{
	boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
	// Starts the track only when the service is stopped, or paused on another playlist; the index
	// is cleared either way.
	if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
	playTrackAt(this.autoPlayTrackIndex);
	}
	this.autoPlayTrackIndex = -1;
	}
	else
	{
	if (!this.autoPlayPending) {
	return;
	}
	boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
	if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
	playTrackAt(0);
	}
	}
	this.autoPlayPending = false;
	}
	}
	
	/**
	 * A named preferences file for the shuffle and repeat modes, separate from the per-activity
	 * file that getPreferences gives for the list position; 0 is MODE_PRIVATE.
	 */
	private SharedPreferences getPrefs() {
	return getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
	}
	
	/**
	 * The shuffle mode comes from the activity's playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
	Playlist.ShuffleMode shuffleMode = null;
	if (shuffleMode == null)
	{
	if (this.playlist != null) {
	shuffleMode = this.playlist.shuffleMode;
	} else if (this.audioService != null) {
	shuffleMode = this.audioService.getShuffleMode();
	} else {
	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	}
	}
	return shuffleMode;
	}
	
	/**
	 * Scrolls to the listIndex saved by saveListPosition, or to the top when nothing is stored.
	 */
	private void restoreListScroll()
	{
	SharedPreferences preferences = getPreferences(0);
	if (preferences != null)
	{
	int position = preferences.getInt("listIndex", 0);
	if (this.layoutManager != null) {
	this.layoutManager.scrollToPosition(position);
	}
	}
	}
	
	/**
	 * Stores the first fully visible row, falling back to 0 when none is fully visible (-1), plus
	 * the playlist's state name and current index.
	 */
	private void saveListPosition()
	{
	if (this.layoutManager != null)
	{
	int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
	if (position == -1) {
	position = 0;
	}
	SharedPreferences preferences = getPreferences(0);
	if (preferences != null)
	{
	SharedPreferences.Editor editor = preferences.edit();
	if (editor != null)
	{
	editor.putInt("listIndex", position);
	if (this.playlist != null)
	{
	editor.putString("playerState", this.playlist.playbackState.name());
	editor.putInt("currentTrack", this.playlist.getCurrentIndex());
	}
	editor.commit();
	}
	}
	}
	}

	/**
	 * After stopping the timer the view is forced VISIBLE, because a stop between ticks could
	 * otherwise leave the time hidden.
	 */
	private void stopBlinking()
	{
	if ((this.progressTicker != null) && (this.timeCurrentView != null))
	{
	this.progressTicker.stop();
	this.timeCurrentView.setVisibility(0);
	}
	}
	
	/**
	 * True only with a service and a playlist, and when the service's playlist is the same as the
	 * activity's; most UI updates from the service are gated on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
	return (this.audioService != null) && (this.playlist != null) && this.playlist.isSameAs(this.audioService.getPlaylist());
	}
	
	/**
	 * From API 23 on, writing system settings needs a grant checked with Settings.System.canWrite;
	 * older versions allow it without one.
	 */
	private boolean canWriteSettings()
	{
	return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Puts the seek bar, when present, and the time text back to zero.
	 */
	private void resetProgress()
	{
	if (this.seekBar == null) {
	this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
	}
	if (this.seekBar != null) {
	this.seekBar.setProgress(0);
	}
	setTimeText("0:00");
	}
	
	/**
	 * 0 is PHONE_TYPE_NONE, so a device with no phone radio gives false; a missing
	 * TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony() {
	TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
	return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
	}
	
	/**
	 * Compares with the MEDIA_MOUNTED state string.
	 */
	private static boolean isExternalStorageMounted() {
	return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view signals work in progress. Before
	 * onCreateOptionsMenu has set the item, the request is remembered in progressWhenReady and
	 * replayed there.
	 */
	private void showRefreshAction() {
	boolean pending;
	if (this.refreshMenuItem != null) {
	android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
	pending = false;
	} else {
	pending = true;
	}
	this.progressWhenReady = pending;
	}
	
	/**
	 * Collapses the action view and drops any remembered request.
	 */
	private void hideRefreshAction() {
	if (this.refreshMenuItem != null) {
	android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
	}
	this.progressWhenReady = false;
	}

	private void startBlinking()
	{
	if (this.progressTicker != null) {
	this.progressTicker.start();
	}
	}
	
	/**
	 * Refreshes the controls only while the service plays this playlist. The title comes from the
	 * service only when the title view has not been looked up, as after onStop or playTrackAt
	 * cleared it; the time shows the position, and while playing the progress loop is scheduled
	 * one second out.
	 */
	private void updateNowPlaying()
	{
	if ((this.audioService != null) && (isPlayingThisPlaylist()))
	{
	if (this.audioService.hasTrack())
	{
	if (this.trackTitleView == null) {
	setTitleText(this.audioService.getNowPlayingText());
	}
	int position = this.audioService.getPosition();
	setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
	if ((this.audioService.isPlaying()) && (this.timeCurrentView != null)) {
	this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
	}
	}
	else
	{
	setTimeText("0:00");
	}
	updatePlayPauseButtons(this.audioService.isPlaying());
	}
	}

	/**
	 * The playlist is published through setCurrentPlaylist before the save intent starts;
	 * completion comes back as a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylistFile() {
	Intent intent = new Intent("com.teldalio.musicradio.Radio261565.PlaylistManager.action.SAVE", null, this, Radio261565_PlaylistManager.class);
	intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261565_playlist.json");
	Radio261565_PlaylistManager.setCurrentPlaylist(this.playlist);
	startService(intent);
	}
  
	/**
	 * Negative positions are ignored; any other tap plays that track.
	 */
	@Override
	public final void onItemClick(int position)
	{
	if (position < 0) {
	return;
	}
	playTrackAt(position);
	getAnalyticsEvent();
	getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry's group id is the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share) and its item id the list position, which onContextItemSelected decodes. An
	 * invalid position adds nothing; a null item gets a generic header and no info entry but keeps
	 * the other entries.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
	if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
	{
	AudioItem audioItem = this.playlist.getItem(position);
	if (audioItem != null)
	{
	menu.setHeaderTitle(audioItem.title);
	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	}
	else
	{
	menu.setHeaderTitle(R.string.audio_context_menu_title);
	}
	// The ringtone entry needs a device with telephony as well as the flag.
	if ((this.ringtoneAllowed) && (hasTelephony())) {
	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	}
	if (this.notificationAllowed) {
	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	}
	if (this.alarmAllowed) {
	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	}
	if (this.shareAllowed) {
	menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
	}
	}
  
	@Override
	protected String getActivityTitleForAnalytics()
	{
	return getString(R.string.Radio261565_activity_title);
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
	 * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant is
	 * now present, the stored request goes on to the storage permission step; otherwise it is
	 * dropped. Every result still reaches the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	if (requestCode == 50)
	{
	if (canWriteSettings())
	{
	if ((this.pendingPermissionRequest != -1) && (this.pendingPermissionType != -1)) {
	startRingtoneAction(this.pendingPermissionRequest, this.pendingPermissionType);
	}
	}
	else
	{
	this.pendingPermissionRequest = -1;
	this.pendingPermissionType = -1;
	}
	}
	super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
	super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
	if (view == null) {
	return;
	}
	int id = view.getId();
	// Play hands the activity's playlist to the service each time and starts it at the playlist's
	// current index, or 0 without a playlist; with no service reference the tap does nothing.
	if (id == R.id.play)
	{
	if (this.audioService != null)
	{
	this.audioService.setPlaylist(this.playlist);
	this.audioService.playerType = 3;
	Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
	intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
	startService(intent);
	getAnalyticsEvent();
	getActivityTitleForAnalytics();
	}
	}
	else if (id == R.id.pause)
	{
	if (this.audioService != null) {
	startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
	}
	}
	else if (id == R.id.stop)
	{
	if (this.audioService != null) {
	startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
	}
	}
	else if (id == R.id.prev)
	{
	// Previous and next go to the service only when it plays this playlist; otherwise they only
	// move the local current index and redraw the list, without starting playback.
	if (isPlayingThisPlaylist())
	{
	startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
	return;
	}
	if (this.playlist != null)
	{
	this.playlist.previous();
	RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	if (adapter != null) {
	adapter.notifyDataSetChanged();
	}
	return;
	}
	Toast.makeText(this, R.string.error_no_playlist, 1).show();
	}
	else if (id == R.id.next)
	{
	if (isPlayingThisPlaylist())
	{
	startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
	return;
	}
	if (this.playlist != null)
	{
	this.playlist.advance(Playlist.AdvanceReason.MANUAL);
	RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	if (adapter != null) {
	adapter.notifyDataSetChanged();
	}
	return;
	}
	Toast.makeText(this, R.string.error_no_playlist, 1).show();
	}
	else if (id == R.id.indicator_shuffle)
	{
	// Toggles between SEQUENTIAL and SHUFFLE based on the current mode and announces the result.
	if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
	{
	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	return;
	}
	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	}
	else if (id == R.id.indicator_repeat)
	{
	// The playlist's repeat mode, or OFF without a playlist, picks the next mode.
	Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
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
  
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
	// The item id holds the list position and the group id holds the action, as set in
	// onCreateContextMenu; -1 is handed to the superclass.
	int position = menuItem.getItemId();
	if (position == -1) {
	return super.onContextItemSelected(menuItem);
	}
	int groupId = menuItem.getGroupId();
	// Track info only stores the item and opens the progress dialog; onPrepareDialog for dialog 3
	// starts the lookup.
	if (groupId == 6)
	{
	if (this.playlist != null)
	{
	AudioItem audioItem = this.playlist.getItem(position);
	if (audioItem != null)
	{
	this.pendingTrackItem = audioItem;
	showDialog(3);
	}
	}
	return true;
	}
	switch (groupId)
	{
	// Set-as actions first need the write-settings grant, then storage permission in
	// startRingtoneAction; each step carries the action code and position along.
	case 1: 
	if (this.ringtoneAllowed)
	{
	if (canWriteSettings()) {
	startRingtoneAction(1, position);
	} else {
	requestWriteSettings(1, position);
	}
	}
	break;
	case 2: 
	if (this.notificationAllowed)
	{
	if (canWriteSettings()) {
	startRingtoneAction(2, position);
	} else {
	requestWriteSettings(2, position);
	}
	}
	break;
	case 3: 
	if (this.alarmAllowed)
	{
	if (canWriteSettings()) {
	startRingtoneAction(3, position);
	} else {
	requestWriteSettings(3, position);
	}
	}
	break;
	case 4: 
	if (this.shareAllowed)
	{
	Intent shareIntent = null;
	if (this.playlist != null)
	{
	AudioItem audioItem = this.playlist.getItem(position);
	if (audioItem != null)
	{
	String text = buildNowPlayingText(audioItem);
	// An empty text falls back to listening_to with the station name that StationNames gives for
	// defaultColor.
	String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, this.defaultColor)) : text;
	shareIntent = new Intent("android.intent.action.SEND");
	shareIntent.setType("text/plain");
	shareIntent.putExtra("android.intent.extra.TEXT", shareText);
	}
	else
	{
	Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
	}
	}
	else
	{
	Toast.makeText(this, R.string.error_no_playlist, 1).show();
	}
	if (shareIntent != null) {
	startActivity(shareIntent);
	}
	}
	break;
	// Downloads the item and then plays it: the play intent carries index, player type, playlist
	// id, playlist manager prefix, title and a pending load intent for the playlist file, and is
	// wrapped in a PendingIntent handed over with the download. Each PendingIntent is made with
	// its own RequestCodes.next() call, since the system reuses PendingIntents whose request code
	// and intent match.
	case 11: 
	if (this.playlist != null)
	{
	AudioItem audioItem = this.playlist.getItem(position);
	if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
	{
	int requestCode = RequestCodes.next();
	Playlist currentPlaylist = this.playlist;
	String title = audioItem.title;
	Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
	playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
	playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
	if (currentPlaylist != null) {
	playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
	}
	playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261565_PlaylistManager.getActionPrefix());
	if ((title != null) && (!title.isEmpty())) {
	playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
	}
	Intent loadIntent = Radio261565_PlaylistManager.createLoadIntent(this, "Radio261565_playlist.json");
	playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
	PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
	if (playPendingIntent != null)
	{
	// A bound cache service takes the download directly; otherwise the same request goes out as a
	// DOWNLOAD intent with AUTOPLAY set.
	if (this.audioCacheService != null)
	{
	this.audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
	}
	else
	{
	Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
	downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
	downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playPendingIntent);
	startService(downloadIntent);
	}
	getAnalyticsEvent();
	getActivityTitleForAnalytics();
	break;
	}
	// Reached only when PendingIntent.getService returned null.
	Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
	}
	}
	break;
	// Download without playing; live streams and non-downloadable items are skipped.
	case 12: 
	if (this.playlist != null)
	{
	AudioItem audioItem = this.playlist.getItem(position);
	if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
	{
	if (this.audioCacheService == null)
	{
	Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
	downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
	startService(downloadIntent);
	break;
	}
	this.audioCacheService.download(audioItem.uri);
	}
	}
	break;
	// Cancelling needs the bound cache service; without it nothing happens.
	case 13: 
	if ((this.playlist != null) && (this.audioCacheService != null))
	{
	AudioItem audioItem = this.playlist.getItem(position);
	if (audioItem != null) {
	this.audioCacheService.cancelDownload(audioItem.uri);
	}
	}
	break;
	case 14: 
	case 15: 
	playTrackAt(position);
	getAnalyticsEvent();
	getActivityTitleForAnalytics();
	break;
	// Pause and stop act only on the row that is the service's current track on this playlist, and
	// turn auto-play off first.
	case 16: 
	if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
	{
	this.audioService.playerType = 3;
	this.audioService.setAutoPlay(false);
	startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
	}
	break;
	case 17: 
	if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
	{
	this.audioService.playerType = 3;
	this.audioService.setAutoPlay(false);
	startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
	}
	break;
	// Resets the item's stored progress to 0; for the service's current track, playback is stopped
	// first. The list is redrawn when playback was stopped or the progress was reset through the
	// cache service.
	case 18: 
	if ((this.audioService != null) && (this.playlist != null))
	{
	boolean changed = false;
	if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
	{
	this.audioService.playerType = 3;
	this.audioService.setAutoPlay(false);
	this.audioService.stopPlayback();
	if (this.audioCacheService != null) {
	this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
	}
	changed = true;
	}
	else if (this.audioCacheService != null)
	{
	this.audioCacheService.setItemProgress(this.playlist.getUri(position), 0);
	changed = true;
	}
	if (changed)
	{
	RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
	if (adapter != null) {
	adapter.notifyDataSetChanged();
	}
	}
	}
	break;
	// Deletes the cached file through a bound cache service, or by sending it a DELETE intent.
	case 19: 
	if (this.playlist != null)
	{
	AudioItem audioItem = this.playlist.getItem(position);
	if (audioItem != null)
	{
	if (this.audioCacheService == null)
	{
	Intent deleteIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	deleteIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
	startService(deleteIntent);
	break;
	}
	this.audioCacheService.deleteItem(audioItem.uri);
	}
	}
	break;
	// Unknown group ids go to the superclass, and its return value is used.
	default: 
	return super.onContextItemSelected(menuItem);
	}
	return true;
	}
  
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	// Order matters: the controls stub is inflated before the buttons are looked up, the list is
	// set up before any refreshList call, and saved state is read before deciding how to load the
	// playlist.
	super.onCreate(savedInstanceState);
	this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	setToolbarTitle(R.string.Radio261565_activity_title);
	ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
	if (controlsStub != null)
	{
	controlsStub.setLayoutResource(R.layout.radio_controls);
	// -1 is View.NO_ID, so the inflated layout keeps its own root id.
	controlsStub.setInflatedId(-1);
	if (controlsStub.inflate() == null) {
	controlsStub.setVisibility(8);
	}
	}
	if (this.playButton == null) {
	this.playButton = ((ImageButton)findViewById(R.id.play));
	}
	if (this.playButton != null) {
	this.playButton.setOnClickListener(this);
	}
	if (this.pauseButton == null) {
	this.pauseButton = ((ImageButton)findViewById(R.id.pause));
	}
	if (this.pauseButton != null) {
	this.pauseButton.setOnClickListener(this);
	}
	if (this.stopButton == null) {
	this.stopButton = ((ImageButton)findViewById(R.id.stop));
	}
	if (this.stopButton != null) {
	this.stopButton.setOnClickListener(this);
	}
	this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
	this.recyclerView.setHasFixedSize(true);
	this.layoutManager = new LinearLayoutManager(this);
	this.recyclerView.setLayoutManager(this.layoutManager);
	// Fills defaultColor only on first use, from StationNames.
	if (this.defaultColor == -1) {
	this.defaultColor = StationNames.getDefaultId(this);
	}
	boolean restoringTrackInfo;
	if (savedInstanceState != null)
	{
	restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	this.showingTrackInfo = restoringTrackInfo;
	// The keys must match those written in onSaveInstanceState, including the LastBad7Html
	// spelling.
	this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
	this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
	if (this.pendingTrackItem != null) {
	// A lookup that was still running counts as restoring track info, which changes the playlist
	// load below.
	restoringTrackInfo = true;
	}
	this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	this.statusText = savedInstanceState.getString("StatusText");
	if (this.statusText != null) {
	setTitleText(this.statusText);
	}
	this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	else
	{
	restoringTrackInfo = false;
	}
	Intent intent = getIntent();
	if (intent != null)
	{
	// The auto-play index is taken from the launch intent; autoPlayPending always starts false
	// here.
	this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
	intent.getBooleanExtra("fromNotification", false);
	}
	this.autoPlayPending = false;
	// When the manager is not already busy, an expandable playlist is loaded from its saved file,
	// with a maximum age of one day on a plain start but 0 when the info dialog was showing or
	// being restored; a plain playlist is built straight from the four resource arrays and shown
	// at once.
	if (!Radio261565_PlaylistManager.isLoadingOrExpanding(this))
	{
	this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261565_track_types, R.array.Radio261565_track_files);
	if (this.playlistExpandable)
	{
	this.refreshNeeded = true;
	loadPlaylistFile((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
	}
	else
	{
	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	builder.name = "Radio261565/radio_playlist_33";
	Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio261565_track_files, R.array.Radio261565_track_titles, R.array.Radio261565_track_descriptions, R.array.Radio261565_track_types);
	resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
	resourceBuilder.shuffleMode = getPlaylistMode();
	resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
	resourceBuilder.ownerClassName = getClass().getName();
	this.playlist = resourceBuilder.build();
	refreshList();
	}
	}
	else
	{
	// While the manager is busy, its broadcast will supply the playlist; a fresh start only
	// recomputes the expandable flags, and a running expansion shows refresh progress.
	if (savedInstanceState == null) {
	this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261565_track_types, R.array.Radio261565_track_files);
	}
	if (Radio261565_PlaylistManager.isExpanding(this)) {
	showRefreshAction();
	}
	}
	// 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume here.
	setVolumeControlStream(3);
	AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
	if (display != null) {
	this.lastRotation = display.getRotation();
	}
	// -1 asks applyToolbarTheme to read the color from the theme.
	applyToolbarTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
	// Dialog 2 is the info dialog: its view is inflated here and kept in trackInfoView for
	// onPrepareDialog, and both OK and cancel clear showingTrackInfo so it is not restored later.
	// Dialog 3 is the indeterminate wait shown during a lookup.
	Dialog dialog;
	switch (id)
	{
	case 2: 
	this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	{
	@Override
	public final void onClick(DialogInterface dialogInterface, int which)
	{
	Radio261565.this.showingTrackInfo = false;
	}
	}).setOnCancelListener(new DialogInterface.OnCancelListener()
	{
	@Override
	public final void onCancel(DialogInterface dialogInterface)
	{
	Radio261565.this.showingTrackInfo = false;
	}
	}).create();
	break;
	case 3: 
	ProgressDialog progressDialog = new ProgressDialog(this);
	dialog = progressDialog;
	progressDialog.setMessage(getString(R.string.getting_track_info));
	progressDialog.setIndeterminate(true);
	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	{
	@Override
	public final void onCancel(DialogInterface dialogInterface)
	{
	// Cancelling the wait cancels the task and removes the dialog, so the next showDialog(3)
	// creates it again and onPrepareDialog starts a fresh lookup.
	if (Radio261565.this.pendingInfoTask != null)
	{
	Radio261565.this.pendingInfoTask.cancel(true);
	Radio261565.this.pendingInfoTask = null;
	Radio261565.this.pendingTrackItem = null;
	Radio261565.this.removeDialog(3);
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	MenuInflater menuInflater = getMenuInflater();
	menuInflater.inflate(R.menu.radio_list_options_menu, menu);
	if (this.shareOnActionBar)
	{
	MenuItem shareItem = menu.findItem(R.id.share);
	if (shareItem != null)
	{
	// 2 is SHOW_AS_ACTION_ALWAYS.
	shareItem.setShowAsAction(2);
	if (shareItem != null)
	{
	shareItem.setShowAsAction(2);
	shareItem.setIcon(R.drawable.ic_share_black_24dp);
	}
	}
	}
	else
	{
	menu.removeItem(R.id.share);
	}
	// The refresh item stays only for playlists that can be refreshed; keeping a reference lets
	// showRefreshAction drive it, and a request made before the menu existed is replayed now.
	if (this.refreshNeeded)
	{
	this.refreshMenuItem = menu.findItem(R.id.refresh);
	if (this.progressWhenReady) {
	showRefreshAction();
	}
	}
	else
	{
	this.refreshMenuItem = null;
	menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
	super.onDelayedAdLoad();
	// Loads the banner into the same content layout that onCreate used.
	AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy()
	{
	// Cancels a running lookup and drops the service reference, which onServiceDisconnected leaves
	// in place.
	if (this.pendingInfoTask != null)
	{
	this.pendingInfoTask.cancel(true);
	this.pendingInfoTask = null;
	}
	this.pendingTrackItem = null;
	this.audioService = null;
	super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
	boolean handled;
	switch (menuItem.getItemId())
	{
	case R.id.goto_current_track: 
	Toast.makeText(this, R.string.no_current_track, 1).show();
	handled = true;
	break;
	// The list position is saved before expanding because refreshList scrolls back to it when the
	// expanded playlist arrives.
	case R.id.refresh: 
	saveListPosition();
	expandPlaylist();
	getAnalyticsEvent();
	getActivityTitleForAnalytics();
	handled = true;
	break;
	// Repeat items need a playlist; without one they fall through to the superclass.
	case R.id.repeat_mode_all: 
	if (this.playlist != null)
	{
	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	handled = true;
	break;
	}
	handled = false;
	break;
	case R.id.repeat_mode_off: 
	if (this.playlist != null)
	{
	setRepeatMode(Playlist.RepeatMode.OFF, null);
	handled = true;
	break;
	}
	handled = false;
	break;
	case R.id.repeat_mode_single: 
	if (this.playlist != null)
	{
	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	handled = true;
	break;
	}
	handled = false;
	break;
	case R.id.share: 
	// Share text prefers the service: listening_to with its now-playing text, skipped when that is
	// the no-track string, followed by the current item's URI if shareable. Without a service
	// track it uses the playlist's current item, and an empty result falls back to the station
	// name.
	String text = "";
	if ((this.audioService != null) && (this.audioService.hasTrack()))
	{
	String nowPlaying = this.audioService.getNowPlayingText();
	if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
	text = getString(R.string.listening_to, nowPlaying);
	}
	AudioItem currentItem = this.audioService.getCurrentItem();
	if ((currentItem != null) && (currentItem.hasShareableUri()))
	{
	if (text.length() > 0) {
	text = text + " ";
	}
	text = text + currentItem.uri;
	}
	}
	else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
	{
	text = buildNowPlayingText(this.playlist.getCurrentItem());
	}
	String shareText = text.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, this.defaultColor)) : text;
	Intent shareIntent = new Intent("android.intent.action.SEND");
	shareIntent.setType("text/plain");
	shareIntent.putExtra("android.intent.extra.TEXT", shareText);
	startActivity(shareIntent);
	handled = true;
	break;
	// Shuffle items return false, so the superclass handler also sees them.
	case R.id.shuffle_mode_off: 
	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	handled = false;
	break;
	case R.id.shuffle_mode_on: 
	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	handled = false;
	break;
	case R.id.stop: 
	if (this.audioService != null) {
	startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
	}
	handled = true;
	break;
	default: 
	handled = false;
	break;
	}
	return handled || super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public void onPause()
	{
	super.onPause();
	// Saves the list position each time the activity leaves the foreground.
	saveListPosition();
	this.retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
	super.onPrepareDialog(id, dialog);
	// Fills the info dialog from the trackInfo fields; a missing title shows track_has_no_title.
	// For artist, album, year, stream status and description the heading, divider and text are
	// shown or hidden together, GONE when the value is null or empty.
	if (id == 2)
	{
	if ((this.showingTrackInfo) && (this.trackInfoView != null))
	{
	TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
	if (titleView != null) {
	titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
	}
	View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
	View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
	TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
	if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
	{
	if (artistHeading != null) {
	artistHeading.setVisibility(0);
	}
	if (artistLine != null) {
	artistLine.setVisibility(0);
	}
	if (artistText != null)
	{
	artistText.setText(this.trackInfoArtist);
	artistText.setVisibility(0);
	}
	}
	else
	{
	if (artistHeading != null) {
	artistHeading.setVisibility(8);
	}
	if (artistLine != null) {
	artistLine.setVisibility(8);
	}
	if (artistText != null) {
	artistText.setVisibility(8);
	}
	}
	View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
	View albumLine = this.trackInfoView.findViewById(R.id.album_line);
	TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
	if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
	{
	if (albumHeading != null) {
	albumHeading.setVisibility(0);
	}
	if (albumLine != null) {
	albumLine.setVisibility(0);
	}
	if (albumText != null)
	{
	albumText.setText(this.trackInfoAlbum);
	albumText.setVisibility(0);
	}
	}
	else
	{
	if (albumHeading != null) {
	albumHeading.setVisibility(8);
	}
	if (albumLine != null) {
	albumLine.setVisibility(8);
	}
	if (albumText != null) {
	albumText.setVisibility(8);
	}
	}
	View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
	View yearLine = this.trackInfoView.findViewById(R.id.year_line);
	TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
	if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
	{
	if (yearHeading != null) {
	yearHeading.setVisibility(0);
	}
	if (yearLine != null) {
	yearLine.setVisibility(0);
	}
	if (yearText != null)
	{
	yearText.setText(this.trackInfoYear);
	yearText.setVisibility(0);
	}
	}
	else
	{
	if (yearHeading != null) {
	yearHeading.setVisibility(8);
	}
	if (yearLine != null) {
	yearLine.setVisibility(8);
	}
	if (yearText != null) {
	yearText.setVisibility(8);
	}
	}
	View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
	View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
	TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
	if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
	{
	if (shoutcastHeading != null) {
	shoutcastHeading.setVisibility(0);
	}
	if (shoutcastLine != null) {
	shoutcastLine.setVisibility(0);
	}
	if (shoutcastText != null)
	{
	shoutcastText.setText(this.trackInfoShoutcast);
	shoutcastText.setVisibility(0);
	}
	}
	else
	{
	if (shoutcastHeading != null) {
	shoutcastHeading.setVisibility(8);
	}
	if (shoutcastLine != null) {
	shoutcastLine.setVisibility(8);
	}
	if (shoutcastText != null) {
	shoutcastText.setVisibility(8);
	}
	}
	View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
	View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
	TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
	if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
	{
	if (descriptionHeading != null) {
	descriptionHeading.setVisibility(0);
	}
	if (descriptionLine != null) {
	descriptionLine.setVisibility(0);
	}
	if (descriptionText != null)
	{
	descriptionText.setText(this.trackInfoDescription);
	descriptionText.setVisibility(0);
	// The saved scroll offset is applied in a post, so it runs after the dialog has laid out the
	// text.
	final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
	if (scrollView != null) {
	scrollView.post(new Runnable()
	{
	@Override
	public final void run()
	{
	scrollView.scrollTo(0, Radio261565.this.trackInfoScrollY);
	}
	});
	}
	return;
	}
	}
	else
	{
	if (descriptionHeading != null) {
	descriptionHeading.setVisibility(8);
	}
	if (descriptionLine != null) {
	descriptionLine.setVisibility(8);
	}
	if (descriptionText != null) {
	descriptionText.setVisibility(8);
	}
	}
	return;
	}
	}
	else if (id == 3)
	{
	// Starts the lookup for pendingTrackItem: a live stream queries its stream status unless its
	// URL failed last time, in which case the dialog opens with an empty status; an asset is read
	// through a file descriptor; any other item goes to StreamInfoTask with its URI.
	final AudioItem audioItem = this.pendingTrackItem;
	if (audioItem != null)
	{
	if (audioItem.type.isLiveStream())
	{
	if (isNewBadHtml(audioItem.uri))
	{
	this.pendingTrackItem = audioItem;
	StreamInfoTask2.Listener streamListener = new StreamInfoTask2.Listener()
	{
	@Override
	public final void onStreamStatus(StreamStatus streamStatus)
	{
	// A bad or unreachable status page gives the empty status.
	boolean success = streamStatus != StreamStatus.empty();
	String url = audioItem.uri;
	if ((!success) && (url != null)) {
	// Remembering the failing URL lets the next request for the same stream skip the lookup.
	Radio261565.this.lastBadHtml = url;
	}
	Radio261565.this.showTrackInfo(audioItem, (success) && (streamStatus != null) ? streamStatus : StreamStatus.empty());
	}
	};
	StreamInfoTask2 streamTask = new StreamInfoTask2(streamListener);
	this.pendingInfoTask = streamTask;
	streamTask.execute(new String[] { audioItem.uri });
	return;
	}
	showTrackInfo(audioItem, StreamStatus.empty());
	return;
	}
	this.pendingTrackItem = audioItem;
	TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
	{
	@Override
	public final void onTrackInfo(String title, String album, String artist, String year)
	{
	// A copy carries the tags, so the playlist item keeps its own title.
	AudioItem info = new AudioItem();
	// An empty looked-up title falls back to the item's title, and the description comes from the
	// item.
	info.title = title != null && title.length() > 0 ? title : audioItem.title;
	info.album = album;
	info.artist = artist;
	info.year = year;
	info.description = audioItem.description;
	Radio261565.this.showTrackInfo(info != null ? info : audioItem, null);
	}
	};
	if (audioItem.isAsset())
	{
	AssetInfoTask assetTask = new AssetInfoTask(infoListener);
	this.pendingInfoTask = assetTask;
	try
	{
	// The asset path is folder/file when the playlist has a non-empty folder, so folder music and
	// uri a.mp3 give music/a.mp3; otherwise the uri alone is used.
	String fileName = audioItem.uri;
	String folder = (this.playlist != null) ? this.playlist.folder : null;
	String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
	assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
	return;
	}
	catch (IOException e)
	{
	// If the asset cannot be opened, the dialog still opens with the item's own data and no tags.
	e.printStackTrace();
	this.pendingInfoTask = null;
	this.pendingTrackItem = null;
	if (this.uiHandler != null) {
	this.uiHandler.post(new Runnable()
	{
	@Override
	public final void run()
	{
	Radio261565.this.showTrackInfo(audioItem, null);
	}
	});
	}
	return;
	}
	}
	StreamInfoTask infoTask = new StreamInfoTask(infoListener);
	this.pendingInfoTask = infoTask;
	infoTask.execute(new String[] { audioItem.uri });
	return;
	}
	// A null pending item closes the wait dialog and reports that the item could not be read.
	if (this.uiHandler != null) {
	this.uiHandler.post(new Runnable()
	{
	@Override
	public final void run()
	{
	Radio261565.this.removeDialog(3);
	Toast.makeText(Radio261565.this, R.string.error_could_not_get_selected_item, 1).show();
	}
	});
	}
	}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
	return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	// Request codes 1 to 3 are the action codes from startRingtoneAction; a grantResults[0] of 0
	// means granted, and the action then maps to ringtone type 1, 2 or 4. An empty result does
	// nothing. The pending state is cleared in all cases.
	switch (requestCode)
	{
	case 1: 
	if ((grantResults.length > 0) && (grantResults[0] == 0)) {
	setAsRingtoneType(this.pendingPermissionType, 1);
	}
	break;
	case 2: 
	if ((grantResults.length > 0) && (grantResults[0] == 0)) {
	setAsRingtoneType(this.pendingPermissionType, 2);
	}
	break;
	case 3: 
	if ((grantResults.length > 0) && (grantResults[0] == 0)) {
	setAsRingtoneType(this.pendingPermissionType, 4);
	}
	break;
	default: 
	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	break;
	}
	this.pendingPermissionRequest = -1;
	this.pendingPermissionType = -1;
	}
	
	@Override
	protected void onRestart()
	{
	super.onRestart();
	// Only an expandable playlist is refreshed on return: an EXPANDED status runs the expansion
	// again, a SAVED status reloads the file with a one-day maximum age, and other statuses leave
	// it as it is.
	if (this.playlistExpandable)
	{
	AdManager.refresh();
	PlaylistStatus playlistStatus = Radio261565_PlaylistManager.getStatus(this);
	if (playlistStatus == PlaylistStatus.EXPANDED)
	{
	expandPlaylist();
	return;
	}
	if (playlistStatus == PlaylistStatus.SAVED) {
	loadPlaylistFile(86400000L);
	}
	}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
	super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
	// Marks that the activity is being kept across a configuration change; onPause clears it.
	this.retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	super.onSaveInstanceState(outState);
	// Writes everything onCreate reads back. The description scroll offset is taken from the live
	// view, and written, only while the info dialog is showing.
	if (this.pendingTrackItem != null) {
	outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
	}
	outState.putString("LastBad7Html", this.lastBadHtml);
	outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
	if ((this.showingTrackInfo) && (this.trackInfoView != null))
	{
	View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
	if (scrollView != null)
	{
	this.trackInfoScrollY = scrollView.getScrollY();
	outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
	}
	}
	outState.putString("TrackInfoTitle", this.trackInfoTitle);
	outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
	outState.putString("TrackInfoArtist", this.trackInfoArtist);
	outState.putString("TrackInfoYear", this.trackInfoYear);
	outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
	outState.putString("TrackInfoDescription", this.trackInfoDescription);
	outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
	outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
	outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
	outState.putString("StatusText", this.statusText);
	}
	
	@Override
	public void onStart()
	{
	super.onStart();
	this.playerMode = PodcastPreferences.getPlayerType(this);
	// Binds with the START action unless a bind is already done or pending; 1 is BIND_AUTO_CREATE,
	// so the bind also creates the service.
	if ((!this.serviceBound) && (!this.serviceBinding))
	{
	this.serviceBinding = true;
	Intent startIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
	startIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
	bindService(startIntent, this.audioServiceConnection, 1);
	}
	// The three receivers are registered only when absent and go through LocalBroadcastManager, so
	// only broadcasts sent inside this app reach them; onStop unregisters them.
	if (this.audioServiceReceiver == null)
	{
	IntentFilter audioFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
	audioFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
	audioFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
	audioFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
	audioFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
	audioFilter.addCategory("android.intent.category.DEFAULT");
	this.audioServiceReceiver = new AudioServiceReceiver();
	if (this.audioServiceReceiver != null) {
	this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
	}
	}
	if (this.ringtoneReceiver == null) {
	IntentFilter ringtoneFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
	ringtoneFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
	ringtoneFilter.addCategory("android.intent.category.DEFAULT");
	this.ringtoneReceiver = new SetRingtoneReceiver();
	if (this.ringtoneReceiver != null) {
	this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
	}
	}
	if (this.playlistManagerReceiver == null) {
	IntentFilter playlistFilter = new IntentFilter("com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.PLAYLIST_LOADED");
	playlistFilter.addAction("com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	playlistFilter.addAction("com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.PLAYLIST_SAVED");
	playlistFilter.addAction("com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	playlistFilter.addAction("com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.ERROR");
	playlistFilter.addCategory("android.intent.category.DEFAULT");
	this.playlistManagerReceiver = new PlaylistManagerReceiver();
	if (this.playlistManagerReceiver != null) {
	this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
	}
	}
	// Covers the case where the service reference is already set when the activity becomes
	// visible.
	updateNowPlaying();
	}
	
	@Override
	public void onStop()
	{
	super.onStop();
	// An expandable playlist is written out when the activity is no longer visible, unless a save is
	// already running.
	if ((this.playlistExpandable) && (!Radio261565_PlaylistManager.isSavingOrExpanding(this))) {
	savePlaylistFile();
	}
	// The cache sync is cancelled before the service is unbound, as its loop reads the service.
	if (this.cacheSyncTask != null)
	{
	this.cacheSyncTask.cancel(true);
	this.cacheSyncTask = null;
	}
	// Unbinding clears both flags so the next onStart binds again.
	if (this.serviceBound)
	{
	unbindService(this.audioServiceConnection);
	this.serviceBound = false;
	this.serviceBinding = false;
	}
	if (this.audioServiceReceiver != null)
	{
	this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
	this.audioServiceReceiver = null;
	}
	if (this.ringtoneReceiver != null)
	{
	this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
	this.ringtoneReceiver = null;
	}
	if (this.playlistManagerReceiver != null)
	{
	this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
	this.playlistManagerReceiver = null;
	}
	// Dropping the cached views makes the next updateNowPlaying look them up and refresh the
	// title.
	this.trackTitleView = null;
	this.seekBar = null;
	// Collapses refresh progress and drops any remembered request.
	hideRefreshAction();
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
	// A background of -1 leaves the controls background unchanged; the foreground goes to
	// applyToolbarTheme, where -1 means read it from the theme.
	if (backgroundColor != -1) {
	this.toolbarColor = backgroundColor;
	LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
	if (controlsLayout != null) {
	controlsLayout.setBackgroundColor(this.toolbarColor);
	}
	}
	applyToolbarTheme(foregroundColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{}
	
	@Override
	protected void setContentView()
	{
	// Uses audio_main, in which onCreate looks up the music_controls stub, the recycler and the ad
	// layout.
	setContentView(R.layout.audio_main);
	}
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver
	  extends BroadcastReceiver
	{
	  @Override
	  public void onReceive(Context context, Intent intent)
	  {
	    String action = intent.getAction();
	    if (!"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
	      "com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action);
	    }
	  }
	}
	
	public class PlaylistManagerReceiver
	  extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		boolean loaded = "com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
		boolean updateService = true;
		// On a loaded playlist the service is updated afterwards only if it exists and either has
		// no playlist or already has the same one; the flag is computed before the activity's
		// playlist is replaced.
		if (loaded)
		{
			if ((Radio261565.this.audioService == null) || ((Radio261565.this.audioService.getPlaylist() != null) && (!Radio261565.this.audioService.getPlaylist().isSameAs(Radio261565.this.playlist)))) {
				updateService = false;
			}
			Playlist.RepeatMode repeatMode = Radio261565.getRepeatMode();
			Playlist.ShuffleMode shuffleMode = Radio261565.this.getPlaylistMode();
			Playlist loadedPlaylist = Radio261565_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null)
			{
				// The loaded playlist takes the fixed repeat mode and the current shuffle mode, is
				// synced with the service, shown and saved back to its file.
				Radio261565.this.playlist = loadedPlaylist;
				Radio261565.this.playlist.repeatMode = repeatMode;
				Radio261565.this.playlist.shuffleMode = shuffleMode;
				Radio261565.this.syncServicePlaylist(Radio261565.this.playlist);
				Radio261565.this.refreshList();
				Radio261565.this.savePlaylistFile();
				if (updateService)
				{
					Radio261565.this.audioService.setPlaylist(Radio261565.this.playlist);
					Radio261565.this.audioService.playerType = 3;
				}
				Radio261565.showsSeekBar();
				Radio261565.showsTimeText();
				Radio261565.this.updateNowPlaying();
				// A service paused on this playlist restarts the blink.
				if ((Radio261565.this.audioService != null) && (Radio261565.this.isPlayingThisPlaylist()) && (Radio261565.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
					Radio261565.this.startBlinking();
				}
				Radio261565.isAudioCacheEnabled();
			}
			return;
		}
		// A saved file that could not be loaded is rebuilt from resources.
		if ("com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			Radio261565.this.expandPlaylist();
			return;
		}
		// An expansion is handled like a load but not saved here, since expandPlaylist already
		// asked for saving; refresh progress is hidden whether or not a playlist came back.
		if ("com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			if ((Radio261565.this.audioService == null) || ((Radio261565.this.audioService.getPlaylist() != null) && (!Radio261565.this.audioService.getPlaylist().isSameAs(Radio261565.this.playlist)))) {
				updateService = false;
			}
			Playlist.RepeatMode repeatMode = Radio261565.getRepeatMode();
			Playlist.ShuffleMode shuffleMode = Radio261565.this.getPlaylistMode();
			Playlist expandedPlaylist = Radio261565_PlaylistManager.getLoadedPlaylist();
			if (expandedPlaylist != null)
			{
				Radio261565.this.playlist = expandedPlaylist;
				Radio261565.this.playlist.repeatMode = repeatMode;
				Radio261565.this.playlist.shuffleMode = shuffleMode;
				Radio261565.this.syncServicePlaylist(Radio261565.this.playlist);
				Radio261565.this.refreshList();
				if (updateService)
				{
					Radio261565.this.audioService.setPlaylist(Radio261565.this.playlist);
					Radio261565.this.audioService.playerType = 3;
				}
				Radio261565.isAudioCacheEnabled();
			}
			Radio261565.this.hideRefreshAction();
			return;
		}
		// PLAYLIST_SAVED needs no action. For ERROR, the status extra is parsed with valueOf,
		// which throws IllegalArgumentException for an unknown name; only ERROR_EXPANDING hides
		// refresh progress.
		if ((!"com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.teldalio.musicradio.Radio261565.PlaylistManager.broadcast.ERROR".equals(action)))
		{
			String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus)
				{
				case ERROR_EXPANDING:
					Radio261565.this.hideRefreshAction();
					break;
				default:
					break;
				}
			}
		}
	}
	}

	public class AudioCacheServiceReceiver
	  extends BroadcastReceiver
	{
	  @Override
	  public void onReceive(Context context, Intent intent)
	  {
	    Radio261565.isAudioCacheEnabled();
	  }
	}
	
	public class AudioServiceReceiver
	  extends BroadcastReceiver
	{
	  @Override
	  public void onReceive(Context context, Intent intent)
	  {
		String action = intent.getAction();
	    // Broadcasts are ignored unless the service plays this activity's playlist, so playback of
	    // another playlist does not change this screen.
	    if (!Radio261565.this.isPlayingThisPlaylist()) {
	    	return;
	    }
	    if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action))
	    {
	      String stateName = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
	      intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
	      // Preparing shows the new title and the pause button with the time at zero; Stopped
	      // resets progress and clears the title unless it is the no-track text; Playing restarts
	      // the position loop through updateNowPlaying; Paused shows play and starts the blink.
	      // Each state change then redraws the list rows.
	      switch (AudioService.PlaybackState.valueOf(stateName))
	      {
	      case Preparing:
	        if (Radio261565.this.audioService != null) {
	          Radio261565.this.setTitleText(Radio261565.this.audioService.getNowPlayingText());
	        }
	        Radio261565.this.updatePlayPauseButtons(true);
	        Radio261565.this.stopBlinking();
	        if (Radio261565.this.seekBar != null) {
	          Radio261565.this.seekBar.setProgress(0);
	        }
	        Radio261565.this.setTimeText("0:00");
	        break;
	      case Stopped:
	        Radio261565.this.resetProgress();
	        Radio261565.this.updatePlayPauseButtons(false);
	        Radio261565.this.stopBlinking();
	        if ((Radio261565.this.statusText != null) && (!Radio261565.this.statusText.equals(Radio261565.this.getString(R.string.no_track)))) {
	          Radio261565.this.setTitleText("");
	        }
	        break;
	      case Playing:
	        Radio261565.showsSeekBar();
	        Radio261565.showsTimeText();
	        Radio261565.this.updateNowPlaying();
	        Radio261565.this.updatePlayPauseButtons(true);
	        Radio261565.this.stopBlinking();
	        break;
	      case Paused:
	        Radio261565.this.updatePlayPauseButtons(false);
	        Radio261565.this.startBlinking();
	        break;
	      default:
	        break;
	      }
	      RecyclerView.Adapter adapter = Radio261565.this.recyclerView.getAdapter();
	      if (adapter != null) {
	        adapter.notifyDataSetChanged();
	      }
	      return;
	    }
	    // A position broadcast sets the time text directly, and the seek bar too when one was
	    // found.
	    if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action))
	    {
	      if (Radio261565.this.seekBar != null)
	      {
	        int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
	        Radio261565.this.seekBar.setProgress(seekPosition);
	        Radio261565.this.setTimeText(Radio261565.formatTime(seekPosition));
	        return;
	      }
	      Radio261565.showsTimeText();
	      int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
	      Radio261565.this.setTimeText(Radio261565.formatTime(seekPosition));
	      return;
	    }
	    if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    {
	      Radio261565.showsTrackTitle();
	      String nowPlayingText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
	      // An empty text becomes the no-track string; while the service is stopped, a new text is
	      // blanked if the title currently shows something other than no-track.
	      if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
	      {
	        if ((Radio261565.this.audioService != null) && (Radio261565.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio261565.this.statusText != null) && (!Radio261565.this.statusText.equals(Radio261565.this.getString(R.string.no_track)))) {
	          nowPlayingText = "";
	        }
	      }
	      else
	      {
	        nowPlayingText = Radio261565.this.getString(R.string.no_track);
	      }
	      Radio261565.this.setTitleText(nowPlayingText);
	      return;
	    }
	    // TRACK_CHANGED needs no action here; ERROR puts the service's message in the title.
	    if ((!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) && ("com.teldalio.musicradio.broadcast.ERROR".equals(action)))
	    {
	      String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
	      if (errorMessage != null) {
	        Radio261565.this.setTitleText(errorMessage);
	      }
	    }
	  }
	}
	
	// Brings the cache state of every playlist item in line with the files on disk and the player state
	final class CacheSyncTask
	  extends AsyncTask
	{
	  /**
	   * The activity whose playlist and services are checked; it has to be set before execute,
	   * since doInBackground reads it without a null check.
	   */
	  Radio261565 radio;
	  
	  @Override
	  protected final Object doInBackground(Object[] params)
	  {
	    // Runs off the UI thread and returns a boxed Boolean telling onPostExecute whether any
	    // cache entry changed; nothing happens without a playlist and a bound cache service.
	    Playlist currentPlaylist = this.radio.playlist;
	    boolean changed = false;
	    if ((currentPlaylist != null) && (this.radio.audioCacheService != null))
	    {
	      boolean networkReady = NetworkState.isConnected();
	      if (this.radio.audioService != null)
	      {
	        // The current item matters only when the service plays this playlist; otherwise
	        // comparisons are made against AudioItem.empty().
	        boolean isCurrentPlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
	        AudioItem currentItem = isCurrentPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
	        int count = this.radio.playlist.size();
	        changed = false;
	        // The loop checks isCancelled on every item, so a cancel from onStop ends it early.
	        for (int index = 0; (index < count) && (!isCancelled()); index++)
	        {
	          AudioItem audioItem = this.radio.playlist.getItem(index);
	          if (audioItem != null)
	          {
	            String uri = audioItem.uri;
	            boolean isCurrentItem = audioItem.isSameAs(currentItem);
	            if (this.radio.audioCacheService.isItemPresent(uri))
	            {
	              CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
	              if (cacheItem.pinned)
	              {
	                // A cached flag is cleared when the file is gone.
	                if (!this.radio.cacheFileExists(cacheItem.fileName))
	                {
	                  this.radio.audioCacheService.setItemFlag(uri, false);
	                  changed = true;
	                }
	              }
	              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	              {
	                // A downloaded, unpinned entry is pinned when its file exists and reset to
	                // NONE when it does not; either outcome counts as a change.
	                if (this.radio.cacheFileExists(cacheItem.fileName)) {
	                  this.radio.audioCacheService.setItemFlag(uri, true);
	                } else {
	                  this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
	                }
	                changed = true;
	              }
	              CacheItem.CacheState cacheState = cacheItem.state;
	              // With a network connection, queued downloadable items are started; an entry
	              // still marked PLAYING or STREAMING that is no longer the service's current
	              // track is set to STOPPED.
	              if ((networkReady) && (cacheState == CacheItem.CacheState.QUEUED))
	              {
	                if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
	                  this.radio.audioCacheService.download(audioItem.uri);
	                }
	              }
	              else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
	              {
	                this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
	                changed = true;
	              }
	            }
	            // The service's current item gets STREAMING, PLAYING or PAUSED from the live
	            // player; a track that is neither playing nor paused is skipped with continue.
	            if ((isCurrentPlaylist) && (isCurrentItem))
	            {
	              AudioCacheService service;
	              CacheItem.CacheState playingState;
	              if (this.radio.audioService.isPlaying())
	              {
	                if (this.radio.audioService.isStreaming())
	                {
	                  service = this.radio.audioCacheService;
	                  playingState = CacheItem.CacheState.STREAMING;
	                }
	                else
	                {
	                  service = this.radio.audioCacheService;
	                  playingState = CacheItem.CacheState.PLAYING;
	                }
	              }
	              else
	              {
	                if (!this.radio.audioService.isPaused()) {
	                  continue;
	                }
	                service = this.radio.audioCacheService;
	                playingState = CacheItem.CacheState.PAUSED;
	              }
	              service.setItemState(uri, playingState);
	              changed = true;
	            }
	          }
	        }
	      }
	      else
	      {
	        // Without a service only the file checks run, with the same pinned and downloaded
	        // rules.
	        int count = this.radio.playlist.size();
	        changed = false;
	        for (int index = 0; (index < count) && (!isCancelled()); index++)
	        {
	          AudioItem audioItem = this.radio.playlist.getItem(index);
	          if (audioItem != null)
	          {
	            String uri = audioItem.uri;
	            if (this.radio.audioCacheService.isItemPresent(uri))
	            {
	              CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
	              if (cacheItem.pinned)
	              {
	                if (this.radio.cacheFileExists(cacheItem.fileName)) {
	                  continue;
	                }
	                this.radio.audioCacheService.setItemFlag(uri, false);
	              }
	              else
	              {
	                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
	                  continue;
	                }
	                if (this.radio.cacheFileExists(cacheItem.fileName)) {
	                  this.radio.audioCacheService.setItemFlag(uri, true);
	                } else {
	                  this.radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
	                }
	              }
	              changed = true;
	            }
	          }
	        }
	      }
	    }
	    else if (this.radio.playlist != null)
	    {
	      AudioCacheService service = this.radio.audioCacheService;
	    }
	    return changed;
	  }
	  
	  @Override
	  protected final void onCancelled()
	  {}
	  
	  @Override
	  protected final void onPostExecute(Object result)
	  {
	    Boolean changed = (Boolean)result;
	    // Back on the UI thread, the list is redrawn only for an uncancelled run that changed
	    // something and only while the recycler exists.
	    if ((!isCancelled()) && (changed) && (this.radio.recyclerView != null))
	    {
	      RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
	      if (adapter != null) {
	        adapter.notifyDataSetChanged();
	      }
	    }
	  }
	}
}
