/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService by sending it action intents. The playlist is either built directly
 * from resource arrays or, when those arrays are expandable, loaded, expanded and saved by the
 * Radio261480_PlaylistManager service. That service's results return as local broadcasts, which
 * replace the shared playlist field and hand it to the audio service. onStart binds the service
 * and registers three receivers, and onStop unbinds and unregisters them, so service updates reach
 * the UI only between those calls. Context menu actions fetch track info in background tasks shown
 * in managed dialogs, set a track as a ringtone after settings and storage permission steps, share
 * it, or manage its cache entry.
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
 * The activity is its own button listener, and also the row click and context-menu listener that
 * refreshList passes to PlaylistAdapter, so row taps and row menus come back to onItemClick and
 * onCreateContextMenu here.
 */
public class Radio261480 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	// ---------------------------------------------------------------------------------------------
    //region Constants
    private static final String PLAYLIST_FILENAME = "Radio261480_playlist.json";

    /**
     * Every playlist that arrives through a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast has its
     * repeat mode reset to this value, and the repeat indicator starts its cycle from it when
     * there is no playlist.
     */
    private static final Playlist.RepeatMode DEFAULT_REPEAT_MODE = Playlist.RepeatMode.OFF;
    /**
     * onCreate copies this into needRefreshAction for expandable playlists, which keeps the
     * refresh item in the options menu so another expansion can be started from it.
     */
    private static final boolean DEFAULT_NEED_REFRESH_ACTION = true;

    /**
     * Ids for the managed dialogs: showDialog(DIALOG_GETTING_TRACK_INFO) starts the metadata fetch
     * in onPrepareDialog, and showTrackInfo later swaps it for DIALOG_TRACK_INFO with the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed to startActivityForResult when opening the write-settings screen; onActivityResult
     * matches it to resume the pending ringtone request.
     */
    private static final int SYSTEM_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // Request codes for the storage permission, one per kind of sound
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Like REQUEST_SET_RINGTONE, these values are stored in pendingRingtoneType and used as
     * permission request codes; setRingtoneWithStoragePermission and onRequestPermissionsResult
     * map 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    // Context menu groups
    private static final int RINGTONE_ITEM_ID = 1;
    /**
     * The group id of a context menu item selects the action in onContextItemSelected, while the
     * item id carries the playlist row position the action applies to.
     */
    private static final int NOTIFICATION_SOUND_ITEM_ID = 2;
    private static final int ALARM_SOUND_ITEM_ID = 3;
    private static final int SHARE_ITEM_ID = 4;
    private static final int TRACK_INFO_ITEM_ID = 6;
    /**
     * Groups 11 to 19 are the cache and playback actions that onContextItemSelected handles for
     * the row named by the item id; each value only has to differ from the other groups in that
     * switch.
     */
    private static final int PLAY_AUDIO_CACHE_ITEM_ID = 11;
    private static final int ADD_AUDIO_CACHE_ITEM_ID = 12;
    private static final int CANCEL_AUDIO_CACHE_ITEM_ID = 13;
    private static final int PLAY_AUDIO_ITEM_ID = 14;
    private static final int RESUME_AUDIO_ITEM_ID = 15;
    private static final int PAUSE_AUDIO_CACHE_ITEM_ID = 16;
    private static final int STOP_AUDIO_CACHE_ITEM_ID = 17;
    private static final int RERESOLVE_AUDIO_CACHE_ITEM_ID = 18;
    private static final int REMOVE_AUDIO_CACHE_ITEM_ID = 19;

    private static boolean featureEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    //endregion Constants

    // ---------------------------------------------------------------------------------------------
    //region Member variables
    private AudioService audioService;
    /**
     * The three receivers below are registered on this manager in onStart and removed in onStop,
     * so they see only broadcasts sent through LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A non-null receiver field means the receiver is registered; onStart creates one only when
     * the field is null and onStop nulls it after unregistering, which keeps a single registration
     * per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set by cacheServiceConnection; while it is null the cache menu actions fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents, and the cancel action does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cleared to null when the cache service disconnects.
     */
    private TrackInfoLoader audioCacheApi;
    /**
     * Cancelled and dropped in onStop; its doInBackground reads fields of this activity and checks
     * isCancelled before each row.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The track info values are written by showTrackInfo, put into the saved-state bundle and read
     * back in onCreate, so after recreation onPrepareDialog can refill the dialog without fetching
     * again; trackInfoScrollY is the description scroll offset reapplied after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched: set by the TRACK_INFO menu action, cleared by
     * showTrackInfo, a cancel or onDestroy, and saved as a parcelable so a recreated activity
     * treats the info dialog as showing.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status query returned null or the empty status;
     * isNewBadHtml compares against it so that stream is not queried again and shows empty status
     * at once. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null before the options menu exists and when the refresh item was removed; showRefreshAction
     * then only records progressPending so onCreateOptionsMenu can expand it later.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and
     * onSaveInstanceState stores it so recreation keeps the dialog state.
     */
    boolean showingTrackInfo;
	/**
	 * The shared playlist: the adapter displays it, the audio service may be given it or share its
	 * own object with it, and playlist-manager broadcasts replace it with the loaded or expanded
	 * one.
	 */
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and compared with the no_track placeholder.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Station used for the fallback share text; -1 until onCreate fills in
     * StationNames.getDefaultId.
     */
    int stationId = -1;
    /**
     * Sentinel for the two pending ringtone fields below; they are set together when a ringtone
     * request starts and reset together when it completes, is denied or is dismissed.
     */
    private static final int PENDING_NONE = -1;
    private int pendingRingtoneType = PENDING_NONE;
    private int pendingTrackIndex = PENDING_NONE;
    /**
     * Reused toast, so quick mode changes replace the shown text rather than queueing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Both colors start as this default and are replaced by applyThemeColors; themeAccentColor
     * falls back to the text color when no toolbar theme resolves.
     */
    private int themeTextColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect; bindRequested
     * stops onStart from binding again while a bind is pending, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the entries onCreateContextMenu adds and the handlers in
     * onContextItemSelected; the ringtone entry additionally requires hasPhone().
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; onServiceConnected
     * or expandList tries it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When set with no autoPlayTrack, row 0 is played once the service and playlist are both
     * ready; onCreate starts it as false.
     */
    private boolean autoPlayFirst;
    /**
     * Phase of the blink: the next tick shows the time when true and hides it when false.
     */
    private boolean timeBlinkOn = false;
    /**
     * Used to post dialog and toast work from task callbacks and from onPrepareDialog so it runs
     * as a later message on the handler's thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * True when the track arrays must be expanded by the playlist manager; it decides whether the
     * playlist is loaded from file, saved on stop and reloaded on restart.
     */
    private boolean playlistExpandable;
    /**
     * Set when a refresh spinner was requested before refreshMenuItem existed; onCreateOptionsMenu
     * then shows it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; restored from saved state or set from
     * expandability in onCreate.
     */
    private boolean needRefreshAction;

    // Toggles the visibility of the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed-time view, so while the timer runs the time alternates
            // between visible and invisible; stopBlinking forces it back to visible.
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself one second later only while the service reports playing, so a
            // pause or stop ends the loop at the next tick. A position of -1 shows "0:00"; with a
            // seek bar the loop is posted on it, otherwise on the time view.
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    //endregion Member variables

	// ---------------------------------------------------------------------------------------------
	//region Activity Events
	//---------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Fetched first because onStart registers all receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio261480_activity_title);

        // The controls stub is swapped for the radio_controls layout before any button lookup;
        // setInflatedId(-1) passes View.NO_ID, so the inflated root keeps the id its layout gives
        // it, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated controls, so they are found only after the stub is
        // inflated, and each is null-checked in case the layout lacks it.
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

        // The layout must contain R.id.recycler; setHasFixedSize tells the RecyclerView that
        // adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A stationId already set keeps its value; otherwise the default station is used.
        if (stationId == -1) {
			stationId = StationNames.getDefaultId(this);
        }

        boolean showingInfo;
        // Restored values use the keys written in onSaveInstanceState. A pending track item marks
        // the info dialog as showing, so the playlist load below uses a max age of 0.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is written straight back to the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1, the default, means no track should be auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the playlist manager is idle, expandable arrays are loaded from the saved file and
        // other arrays are built into a playlist here and shown at once. When it is busy, its
        // result comes by broadcast, so the flags are recomputed only on a fresh start and the
        // spinner shows if an expansion runs.
        if (!Radio261480_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261480_track_types, R.array.Radio261480_track_files);
            if (playlistExpandable) {
                needRefreshAction = DEFAULT_NEED_REFRESH_ACTION;
                // With an info dialog showing the max age is 0; otherwise it is 24*60*60*1000 =
                // 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo || showingInfo ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261480/radio_playlist_9";
                // addTracks returns the builder whose fields are set next; the shuffle mode comes
                // from getShuffleMode, which with no playlist and no bound service yet yields
                // SEQUENTIAL.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio261480_track_files, R.array.Radio261480_track_titles, R.array.Radio261480_track_descriptions, R.array.Radio261480_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // refreshList creates the adapter and runs expandList for any pending auto-play.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets both playlistExpandable and needRefreshAction to the
                // expandability result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio261480_track_types, R.array.Radio261480_track_files);
            }
            if (Radio261480_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Enable multimedia key control of stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again into the same
        // layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the text color from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        // audio_main must provide the recycler, the music_controls stub and contentAdLayout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names that count as parents of this activity.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261480_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the banner in the same layout after the base class handles the delayed load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match the reads in onCreate. The pending item is stored only when
        // non-null, and the scroll offset only while the info dialog and its scroll view exist;
        // otherwise onCreate reads null and 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    //-- ActionBar menu
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is shown the share item is forced onto the bar with the share icon;
        // otherwise it is removed from the menu.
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

        // The refresh item is kept so showRefreshAction can expand it, and a spinner requested
        // before the menu existed is shown now; without the refresh action the item is removed and
        // the reference cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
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
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
            // Commands reach the service as startService intents carrying the service's own action
            // strings and class.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
				handled = true;
                break;

            // Answers with the no_current_track toast whatever the playback state.
            case R.id.goto_current_track:
			    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // expandList can scroll back to it.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

			case R.id.share:
				// Share text comes from the service when it has a track, from this playlist's
				// current item otherwise, and from the station name when both give nothing; the
				// service's no_track placeholder is not used as a title.
				String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    // Example: now-playing "Song" with a shareable URI gives the listening_to text
                    // for "Song", a space, then the URI.
                    AudioItem nextTrack = audioService.getCurrentItem();
                    if (nextTrack != null && nextTrack.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += nextTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;

			// The shuffle cases leave handled false, so after the mode changes the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_on:
			    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
			    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat changes apply, and count as handled, only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    //-- Context menu
    //---------------------------------------------------------------------------------------------
    @Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Entries are added only for a valid row; each entry's group id names the action and its
		// item id is the row position, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_ITEM_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs its flag and a phone radio; notification and alarm sounds
            // need only their flags.
            if (canSetRingtone && hasPhone()) {
                menu.add(RINGTONE_ITEM_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(NOTIFICATION_SOUND_ITEM_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(ALARM_SOUND_ITEM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(SHARE_ITEM_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // The item id is the row position; -1 marks items not created by onCreateContextMenu,
	    // which go to the superclass.
	    int position = item.getItemId();
	    if (position != -1) {
	        switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);

                case RINGTONE_ITEM_ID:
                    if (canSetRingtone) {
                        // Each sound type first needs permission to write system settings; if
                        // missing, the settings flow stores the request and resumes it from
                        // onActivityResult, and the storage-permission step then sets the sound.
                        if (canWriteSettings()) {
                            setRingtoneWithStoragePermission(REQUEST_SET_RINGTONE, position);
                        } else {
                            setRingtoneWithSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;

                case NOTIFICATION_SOUND_ITEM_ID:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        } else {
                            setRingtoneWithSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case ALARM_SOUND_ITEM_ID:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            setRingtoneWithStoragePermission(REQUEST_SET_ALARM_SOUND, position);
                        } else {
                            setRingtoneWithSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                        }
                    }
                    break;

                case SHARE_ITEM_ID:
                    // A share intent is started only when a playlist and the row's item exist;
                    // otherwise a toast names the failure.
                    Intent intent = null;
                    if (canShare) {
                        String nowPlayingText = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                nowPlayingText = nowPlayingText(audioItem);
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

                case TRACK_INFO_ITEM_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Storing the item and showing the progress dialog is enough, because
                            // onPrepareDialog reads pendingTrackItem and starts the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case PLAY_AUDIO_CACHE_ITEM_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-live items can be cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The play intent and the nested playlist-load intent each get a fresh
                            // code, because PendingIntents are matched by action, class and
                            // request code but not extras, so a reused code with flag 0 would
                            // return an earlier intent carrying another row's extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261480_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio261480_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // The play intent is wrapped as a service PendingIntent so the cache
                            // service can fire it after the download; it carries the row index,
                            // playlist id, manager prefix, title and a PendingIntent that reloads
                            // PLAYLIST_FILENAME.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with the autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case ADD_AUDIO_CACHE_ITEM_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Same as the play case but without autoplay.
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case CANCEL_AUDIO_CACHE_ITEM_ID:
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case PLAY_AUDIO_ITEM_ID:
                case RESUME_AUDIO_ITEM_ID:
                    // Both play and resume go through playTrack for the row.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PAUSE_AUDIO_CACHE_ITEM_ID:
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the service is on this playlist and the row is its
                        // current one; auto-play is turned off first.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case STOP_AUDIO_CACHE_ITEM_ID:
                    if (audioService != null && playlist != null) {
                        // Stop follows the same rule as pause.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case RERESOLVE_AUDIO_CACHE_ITEM_ID:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current row playback is stopped before the cache progress is
                        // reset to 0; for other rows only the progress is reset, which needs the
                        // bound cache service. The rows are redrawn only if something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case REMOVE_AUDIO_CACHE_ITEM_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes to the bound service or, without it, out as a DELETE
                            // intent.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
            }
            // Every group in the switch returns true once the position is valid, even when its own
            // conditions skipped the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }
    //endregion Activity Events

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //-- Dialogs
    //---------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the two dialog ids are built here; other ids go to the superclass.
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog
                // so the next showDialog builds a fresh one; with no task running the listener
                // does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            case DIALOG_TRACK_INFO:
                // Inflate the layout for the dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog fills it on each show
                // and onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder0 = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear showingTrackInfo so a later save does not
                            // record the dialog as showing.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                Dialog dialog0 = builder0.create();
                return dialog0;
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every showDialog, including when the managed dialog is shown again after
        // recreation.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are filled only while showingTrackInfo is set; otherwise the dialog
                // keeps its previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingView;
                    View divider;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                    // Each optional section (artist, album, year, status, description) shows its
                    // heading, divider and text only when its value is non-empty, and hides all
                    // three otherwise so no empty heading remains.
                    headingView = (View) trackInfoView.findViewById(R.id.artist_heading);
                    divider = (View) trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album section, same rule.
                    headingView = (View) trackInfoView.findViewById(R.id.album_heading);
                    divider = (View) trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Year section, same rule.
                    headingView = (View) trackInfoView.findViewById(R.id.year_heading);
                    divider = (View) trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Stream status section; showTrackInfo leaves its text empty for non-live
                    // tracks and for failed or skipped streams, which hides it.
                    headingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Description section; it is also the one that reapplies the saved scroll
                    // offset.
                    headingView = (View) trackInfoView.findViewById(R.id.description_heading);
                    divider = (View) trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // contents; trackInfoScrollY is 0 for fresh info and the saved offset
                            // after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The pending item is copied into a final local so the task callbacks keep it even
                // after the field is cleared.
                final AudioItem copiedItem = pendingTrackItem;
                if (copiedItem != null) {
                    // For live streams a URI that just failed is not queried again and its dialog
                    // opens with the empty status; for example, once the last query for URI X came
                    // back empty, lastBadHtml is X and the next request for X goes straight to
                    // showTrackInfo.
                    if (copiedItem.type.isLiveStream()) {
                        if (isNewBadHtml(copiedItem.uri)) {
                            pendingTrackItem = copiedItem;

                            StreamInfoTask2.Listener streamCallback = new StreamInfoTask2.Listener() {
                                @Override
                                public void onStreamStatus(StreamStatus result) {
                                    // A null status, or the empty status compared by identity with
                                    // StreamStatus.empty(), records this URI as failed before the
                                    // info is shown.
                                    if (result == null || result == StreamStatus.empty()) {
                                        lastBadHtml = copiedItem.uri;
                                    }
                                    showTrackInfo(copiedItem, result);
                                }
                            };
                            StreamInfoTask2 metadataTask = new StreamInfoTask2(streamCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{copiedItem.uri});
                        } else {
                            showTrackInfo(copiedItem, StreamStatus.empty());
                        }
                    } else {
                        pendingTrackItem = copiedItem;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year) {
                                // A copy carries the tags, so the playlist item keeps its own title.
                                AudioItem tags = new AudioItem();
                                // Example: tag title "" with playlist title "Jazz Hour" shows
                                // "Jazz Hour"; album, artist and year come from the tags, while
                                // description and URI come from the playlist item.
                                tags.title = title.length() > 0 ? title : copiedItem.title;
                                tags.album = album;
                                tags.artist = artist;
                                tags.year = year;
                                tags.description = copiedItem.description;
                                tags.uri = copiedItem.uri;
                                showTrackInfo(tags, null);
                            }
                        };

                        // Asset tracks are read through a file descriptor from the app's assets;
                        // other tracks go to StreamInfoTask by URI.
                        if (copiedItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetPath = copiedItem.uri;
                                // The playlist folder prefixes the asset path unless it is null or
                                // empty; for example, folder "music" and URI "a.mp3" open
                                // "music/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened the task is dropped and the
                                // empty info is posted, which removes the progress dialog and
                                // still shows the item's own title.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(copiedItem, StreamStatus.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask remoteInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{copiedItem.uri});
                        }
                    }
                } else {
                    // Without a pending item the progress dialog is removed in a later message,
                    // after this preparation returns, and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio261480.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    //-- Life cycle events
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps repeated starts from binding twice before onServiceConnected;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            //-- Start and bind to service

            Intent startServiceIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for the service's state, now-playing text, position, track
        // and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.Radio261480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261480.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Does nothing until audioService is set; onServiceConnected calls it again once bound.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row and the playlist's playback state and index before the
        // activity leaves the foreground.
        saveListPosition();

        retainedInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expandable playlist follows the manager's last status: EXPANDED runs
        // another expansion, SAVED reloads the file with a one-day max age, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio261480_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // max age 1 day
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding; an expansion
        // saves its result because expandPlaylist asks for SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Radio261480_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached view references are dropped so they are looked up again; setTrackTitle re-finds
        // the title view, and updatePlaybackUi refills the title when it is null.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressPending.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The metadata fetch is cancelled and the pending item and service reference dropped
        // before the base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 means no vibrant color, leaving the control bar color unchanged; the text color is
        // applied either way, and -1 there makes applyThemeColors resolve it from the theme.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // On return from the write-settings screen, a granted permission continues the stored
            // request to the storage-permission step and a missing one discards it; resultCode is
            // not read, only canWriteSettings().
            case SYSTEM_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != PENDING_NONE && pendingTrackIndex != PENDING_NONE) {
                        setRingtoneWithStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = PENDING_NONE;
                    pendingTrackIndex = PENDING_NONE;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //-- Saved playlist
    //---------------------------------------------------------------------------------------------
	private void loadPlaylist(long maxAgeMilliSecs) {
		// The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the max age
		// is passed to the manager in milliseconds.
		Intent intent = new Intent("com.teldalio.musicradio.Radio261480.PlaylistManager.action.LOAD", null, this, Radio261480_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.teldalio.musicradio.Radio261480.PlaylistManager.action.SAVE", null, this, Radio261480_PlaylistManager.class);
		intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The playlist is set as the manager's current playlist before startService, because the
		// SAVE intent carries only the file name.
		Radio261480_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

    private void expandPlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261480.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261480_PlaylistManager.class);
        // The manager is seeded with a playlist built without tracks but with this activity's
        // name, modes and owner, receives the resource array ids to expand into it, and is asked
        // to save the result to PLAYLIST_FILENAME; PLAYLIST_EXPANDED then picks it up.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261480/radio_playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio261480_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261480_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261480_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261480_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261480_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast, or onStop, hides it.
        showRefreshAction();
    }

    // Hands the given playlist to the service, keeping the track that the service is on
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Does nothing without both a service and a new playlist; when the service has no playlist
        // yet, the new one is handed over with no index or state carried.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Playlist.ensureInitialized() runs before the comparison. The track is carried over only
                // when the service's list differs from the activity's list but is the same
                // playlist as the new one; a different playlist makes the method return without
                // handing anything to the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item the service is
                    // on; otherwise that item is looked up in the new list by item, then by URI.
                    // Example: the service plays an item whose URI is at row 4 of the new list, so
                    // row 4 becomes current.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceIndex = newPlaylist.indexOf(audioItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new playlist takes the service's playback state so the rows draw the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached unless the early return above fired.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    //-- Events
    //---------------------------------------------------------------------------------------------
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The play button hands this playlist to the service and plays its current
                    // index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // When the service is not on this playlist, previous and next only move the local
                // cursor and redraw the rows; otherwise the service is told to skip. A missing
                // playlist gives an error toast.
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.next:
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // The cycle starts from the playlist's current mode, or from the default mode (OFF)
                // when there is no playlist.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : DEFAULT_REPEAT_MODE;
                // The cycle runs OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its
                // own toast.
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

                    default:
                        break;
                }
                break;
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view cannot be found, so the text survives into
        // saved state.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        // The time view is looked up once and cached; onStop does not clear this reference.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    //-- Updating UI
    //---------------------------------------------------------------------------------------------
    private void updatePlaybackUi() {
        // Updates only when the service is on this playlist; the title is refilled only when
        // trackTitleView was cleared, as onStop and playTrack do, and the one-second progress loop
        // starts while the service is playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean active) {
        // Exactly one of play and pause is visible: pause while this playlist is playing, play
        // otherwise.
        boolean playing = active && isPlayingThisPlaylist();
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

    private void stopBlinking() {
        // Stopping also forces the time visible so a blink does not leave it hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service and a playlist exist and the service's playlist isSameAs this
        // one; most service-driven UI updates are gated on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        // Maps RingtoneManager types to their labels; any other type throws, and the callers here
        // pass only the three types.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: labelId = R.string.ringtone; break;
            case RingtoneManager.TYPE_ALARM: labelId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: labelId = R.string.notification_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Title, then "(album, artist, year)" with the empty parts left out, then the shareable
     * URI. For example, title "Song", artist "Band", no album or year gives "Song (Band)".
     * With no title the URI alone is used. The result is always wrapped in listening_to, even when
     * it is empty.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlaying = trackTitle;
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                // Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B,
                // 1999)"; album and year alone give "Song (A, 1999)".
                if (hasAlbum || hasArtist || hasShoutcast) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasShoutcast) {
                            nowPlaying += ", " + shoutcast;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasShoutcast) {
                                nowPlaying += ", " + shoutcast;
                            }
                        } else {
                            if (hasShoutcast) {
                                nowPlaying += shoutcast;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    private void expandList() {
        // The saved scroll position is restored first. A pending auto-play then runs only when the
        // service is stopped, or paused on a different playlist, since && binds before ||; the
        // requested row takes precedence over row 0.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && isPlaylistChanged) {
                    playTrack(autoPlayTrack);
                }
                // The requested row is tried once and cleared whether or not it played.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlaylistChanged = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && isPlaylistChanged) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear.
                return;
            }

            autoPlayFirst = false;
        }
    }

    private boolean isNewBadHtml(String url) {
        // A null URI is not treated as new and so is not queried; a URI equal to the last failure
        // is not new either.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean canWriteSettings() {
        // Before Android M writing settings needs no runtime grant, so true is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void setRingtoneWithSettingsPermission(final int requestCode, int position) {
        // The request is stored before asking because the answer arrives in the dialog listener
        // and then in onActivityResult; confirming opens the write-settings screen for this
        // package, and any other button or a cancel clears it.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        startActivityForResult(intent, SYSTEM_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = PENDING_NONE;
                        pendingTrackIndex = PENDING_NONE;
                        break;

                    default:
                        pendingRingtoneType = PENDING_NONE;
                        pendingTrackIndex = PENDING_NONE;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = PENDING_NONE;
                pendingTrackIndex = PENDING_NONE;
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    private void setRingtoneWithStoragePermission(int requestCode, int position) {
        // The request is stored first because a permission answer returns later in
        // onRequestPermissionsResult, with the ringtone kind as its request code.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale, the explanation dialog runs first and only
            // confirming requests the permission; otherwise the request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                ActivityCompat.requestPermissions(Radio261480.this,
                                        new String[]{permission},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = PENDING_NONE;
                                pendingTrackIndex = PENDING_NONE;
                                break;

                            default:
                                pendingRingtoneType = PENDING_NONE;
                                pendingTrackIndex = PENDING_NONE;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = PENDING_NONE;
                        pendingTrackIndex = PENDING_NONE;
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                String permission0 = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this,
                        new String[]{permission0},
                        requestCode);
            }
        } else {
            // With the permission already held, the sound is set right away and the pending
            // request cleared.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = PENDING_NONE;
            pendingTrackIndex = PENDING_NONE;
        }
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissionsRequested[], int[] grantResults) {
        // A grant for one of the three ringtone kinds sets the stored row; a denial does nothing.
        // The pending request is cleared after every result, including other request codes.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissionsRequested, grantResults);
                break;
        }
        pendingRingtoneType = PENDING_NONE;
        pendingTrackIndex = PENDING_NONE;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, this playlist and the REPEAT_MODE preference, written
        // synchronously by commit; a toast is shown only for a non-empty message.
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Both this playlist and the service's playlist are updated, since they can be different
        // objects; the PLAYLIST_MODE preference stores the enum name.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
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

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // The toast is created once with empty text and then reused.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int themeTextColor) {
        int toolbarTemaId;

        // -1 asks for the text color of the toolbar theme; if that attribute does not resolve, the
        // previous color stays. The accent color defaults to the text color and uses the theme's
        // accent when one resolves.
        if (themeTextColor == -1) {
            toolbarTemaId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTemaId != 0) {
                themeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTemaId));
                this.themeTextColor = themeTextColor;
            }
        } else {
            this.themeTextColor = themeTextColor;
        }
        this.themeAccentColor = this.themeTextColor;
        toolbarTemaId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTemaId != 0) {
            this.themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTemaId), this.themeTextColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, which keeps their shape but replaces
        // their color, and the title and time texts get the same color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeTextColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }
    //endregion Updating UI

    //-- Miscellaneous
    //---------------------------------------------------------------------------------------------
    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void setAsRingtone(int position, final int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid row, not a live stream,
        // and for ringtones a phone radio, each failure with its own toast; on success
        // SetRingtoneService gets the item, folder and type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int index) {
        // The playlist cursor moves first, then the row's item is read from the adapter; nothing
        // is sent when the adapter, item or service is missing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // The service gets this playlist with auto-play off and a PLAY intent for the row.
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Clearing the title view makes the next updatePlaybackUi refill the title.
            trackTitleView = null;

            // Without a binding the same intent is used to bind again and onServiceConnected
            // refreshes the UI; with one, the UI refreshes at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void saveListPosition() {
        // Saves the first fully visible row, or 0 when none is, plus the playlist's playback state
        // name and current index, in this activity's private preferences.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls back to the saved row, or row 0 when none was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preferences file holding the repeat and shuffle modes.
        SharedPreferences prefs = getSharedPreferences("com.teldalio.musicradio.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * The mode is taken from this activity's playlist, then from the service, and is otherwise
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules it out.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // True only for Environment.MEDIA_MOUNTED, so read-only storage counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    //endregion Miscellaneous

    //-- Progress
    //---------------------------------------------------------------------------------------------
    private void showRefreshAction() {
        boolean pending;
        // With the refresh item present the spinner expands at once; otherwise progressPending
        // records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    //-- Service
    //---------------------------------------------------------------------------------------------
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // audioService may be null after get(), which the checks below allow for.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service already paused on this playlist starts the time blinking.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceSavedPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs this one replaces the activity's and
                // adapter's object, so both share cursor and state; an empty or missing one is
                // replaced by this playlist; a different non-empty one is left with the service.
                if (serviceSavedPlaylist != null && serviceSavedPlaylist.size() != 0) {
                    if (playlist.isSameAs(serviceSavedPlaylist)) {
                        playlist = serviceSavedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceSavedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A requested row plays when the service is stopped or paused on another playlist,
                // and is then cleared; autoPlayFirst plays row 0 without checking the service
                // state.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service switches its current file and preloads this activity's cache file
            // as soon as it connects.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261480_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheApi = null;
        }
    };
    //endregion Service

    //-- Receivers
    //---------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            // Broadcasts are ignored unless the service is on this playlist.
            if (!isPlayingThisPlaylist) {
                return;
            }

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws on anything
                // else.
                AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);

                String nowPlaying;
                switch (stateValue) {
                    case Preparing:
                        // Preparing shows the new now-playing text and the pause button, stops
                        // blinking and resets the progress to zero.
                        if (audioService != null) {
                            nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing refreshes the title and progress loop, shows pause and stops
                        // blinking.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows play and starts blinking the time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        // Stopped resets the seek bar and time, shows play, stops blinking, and
                        // blanks the title unless it already holds the no_track placeholder.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so their playback state shows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                String trackTitle;
                // Empty text shows no_track; while stopped with a real status the title is
                // blanked; otherwise the text is shown.
                if (text == null || text.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                } else {
                    trackTitle = text;
                }
                setTrackTitle(trackTitle);
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldalio.musicradio.Radio261480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was on the old playlist is decided before the field is
                // replaced, and a service with no playlist counts as yes. The loaded playlist gets
                // the default repeat mode and current shuffle mode, goes to the service, is shown
                // and saved again.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = DEFAULT_REPEAT_MODE;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Radio261480_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service already paused on the loaded playlist starts the time blinking.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing was loaded, the arrays are expanded instead.
                expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without a save, since expandPlaylist asked the
                // manager to save after expanding; the spinner is hidden even if no playlist came
                // back.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = DEFAULT_REPEAT_MODE;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Radio261480_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.teldalio.musicradio.Radio261480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.teldalio.musicradio.Radio261480.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING hides
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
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
    //endregion Receivers

	//-- Adapter
	//---------------------------------------------------------------------------------------------
    private void refreshList() {
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as context and both listeners;
        // later calls only swap its playlist. expandList then restores scrolling and runs any
        // pending auto-play.
        boolean newAdapter = recyclerView.getAdapter() == null;
        if (newAdapter) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261480));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        expandList();
    }

    //-- Cache
    //---------------------------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity field must be set before execute; doInBackground reads its playlist and
         * services on a worker thread and returns whether any cache entry changed.
         */
        Radio261480 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean isCacheChanged = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean isNetworkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // Rows are compared with the playing item only when the service is on this
                    // playlist; otherwise the comparison item is AudioItem.empty().
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;

                            boolean isCurrentItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.isItemPresent(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    // A cache file only counts as valid when
                                    // the file exists; otherwise the item is marked
                                    // unavailable.
                                    boolean isCacheFileValid = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!isCacheFileValid) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        isCacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheFileValid = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (isCacheFileValid) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    isCacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when the network is up; PLAYING
                                // or STREAMING entries that are no longer the playing row become
                                // STOPPED.
                                if (isNetworkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    isCacheChanged = true;
                                }
                            }
                            // The playing row gets STREAMING, PLAYING or PAUSED from the service;
                            // any other service state skips the row without marking a change.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(fromUri, state);
                                isCacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run: a pinned entry with its
                    // file is left alone, a pinned one without it is unflagged, and only
                    // DOWNLOADED entries are re-flagged or reset.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.isItemPresent(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached for each present entry that the continue statements did
                                // not skip.
                                isCacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return isCacheChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean isCacheChanged = (Boolean) o;
            // Rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && isCacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // Needs the bound cache service and a non-empty name; the full path comes from the cache
        // service's getItemPath.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    //-- Metadata
    //---------------------------------------------------------------------------------------------
    void showTrackInfo(final AudioItem pendingItem, final StreamStatus trackInfo) {
        // The task and pending item are cleared at once, and the dialog work is posted to the
        // handler so it runs as a separate message on the handler's thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";

                    // A null status, as file tracks pass, or the empty status shows only the item
                    // title and leaves the status text empty. Example: title "Station" and song
                    // "Song X" give "Station", two line separators, then "Song X".
                    if (trackInfo == null || trackInfo == StreamStatus.empty()) {
                        trackInfoTitle = pendingItem.title;
                    } else {
                        String newLine = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = pendingItem.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = pendingItem.title;
                        }

                        // Status lines are online or offline, current and unique listeners, peak,
                        // maximum and bitrate, joined by the line separator.
                        shoutcastText += getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += newLine;

                        shoutcastText += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastText += newLine;

                        shoutcastText += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcastText += newLine;

                        shoutcastText += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcastText += newLine;

                        shoutcastText += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = pendingItem.artist;
                    trackInfoAlbum = pendingItem.album;
                    trackInfoYear = pendingItem.year;
                    trackInfoDescription = pendingItem.description;

                    // Fresh info opens scrolled to the top, and showingTrackInfo makes
                    // onPrepareDialog fill the view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(pendingItem.uri);
                }
            });
        }
    }
    //endregion Cache/Metadata
}
