/*
 * Presents one radio station's tracks as a list and drives playback through a bound AudioService,
 * with downloaded copies tracked through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or, when expandable, loaded or expanded by
 * Radio261567_PlaylistManager, whose result comes back as a local broadcast and is fetched from
 * that manager's static current playlist. onStart binds the playback service and registers three
 * local receivers, and onStop undoes each of these, so service references and receivers only live
 * between those two calls. Context-menu and button actions become intents sent to the services.
 * The track-info dialog state is kept in fields and written to and read back from the
 * saved-instance bundle under matching keys.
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
 * Serves as the transport buttons' click listener and as the adapter's item-click and context-menu
 * listener, so setupPlaylistView passes this activity to PlaylistAdapter in all three roles.
 */
public class Radio261567 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();


    /**
     * onStop cancels this task with interruption and drops the reference, and onPostExecute checks
     * isCancelled, so a pass that finishes after the activity stops does not touch the adapter.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Saved as a parcelable under "GettingTrackInfo", so a lookup that was pending when the
     * activity was recreated is restored in onCreate; cleared once a result is shown or the
     * progress dialog is cancelled.
     */
    AudioItem trackInfoItem;                // audio item being analyzed to see if we can display track info
    /**
     * Holds whichever lookup is running (AssetInfoTask, StreamInfoTask or StreamInfoTask2) so the
     * progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is written from the stream-status listener and read when preparing the
     * dialog; a match makes isNotLastBadHtml skip a repeat query for that URL.
     */
    volatile String lastBadHtml;            // url for which no info could be extracted

    /**
     * Replaced on every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These four flags are checked both when the context menu is built and when an entry is
     * chosen, so a disabled action is neither offered nor carried out.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    /**
     * When true the share entry of the options menu is pinned to the toolbar; when false it is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Last text put in the track title view; saved in the bundle and compared with the no_track
     * string to decide whether a stopped player should blank it.
     */
    private String statusText;

    /**
     * -1 means not chosen yet; onCreate replaces it with StationNames.getDefaultId, and the share
     * paths use it for the station-name fallback text.
     */
    int stationId = -1;                     // station identifier

    /**
     * True from the moment the track-info dialog is shown until its OK button or cancel clears it;
     * saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Only written from the scroll view when the instance state is saved while the dialog is
     * shown, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;                   // save scroll position

    /**
     * True when the playlist comes from the playlist manager service rather than being built
     * directly from resources; decides whether onStop saves it and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is set.
     */
    private boolean progressPending;
    private MenuItem refreshItem;

    /**
     * autoPlayTrack is the index from the launching intent's "AutoPlayTrack" extra, -1 meaning
     * none; both values are consumed by whichever of the service connection or setupPlaylistView
     * first has a playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Carries a sound request (one of the PERMISSIONS_REQUEST_* codes and the playlist index)
     * across the permission and settings round-trips; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * The six strings the track-info dialog displays; filled by applyTrackInfo or the track-info
     * listener and saved in the bundle individually.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Display rotation read in onCreate, -1 if no display was returned.
     */
    private int rotation = -1;              // screen rotation

    private TrackInfoLoader trackInfoLoader;


    /**
     * Returns false for a null URL or for the URL whose last stream query gave no status, so that
     * stream is not queried again.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields from a stream status. Only the exact StreamStatus.empty() instance
     * counts as no data, because the test uses reference comparison. Example: item title "Jazz"
     * and song title "Artist - Song" give "Jazz", two line separators, then "Artist - Song"; an
     * empty song title leaves just "Jazz".
     */
    private void applyTrackInfo(AudioItem item, StreamStatus status) {
        if (status != null && status != StreamStatus.empty()) {
            String separator = System.getProperty("line.separator");

            String streamTitle = status.getSongTitle();
            if (streamTitle.length() > 0) {
                trackInfoTitle = item.title + separator + separator + streamTitle;
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines joined with the platform line separator: online or offline (any non-zero
            // online value reads as online), current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            trackInfoShoutcast = getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners, status.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, status.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate, status.bitrate);
        } else {
            // Without status data the status section is set to an empty string, which
            // onPrepareDialog hides.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // A stream status carries no artist, album or year, so these are blanked and their dialog
        // rows hide instead of showing values from an earlier lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Called from the StreamInfoTask2 listener or directly; the task and item references are
     * cleared at once, while the dialog swap is posted to the handler so it runs on the thread
     * that owns the activity's views.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, not dismiss, so the managed progress dialog is discarded and
                    // onCreateDialog builds a new one for the next lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    applyTrackInfo(item, status);

                    // A new result opens scrolled to the top instead of reusing the previous
                    // dialog's saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Inflated by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads the
     * scroll position from it.
     */
    private View trackInfoView;


    /**
     * Tint for the control icons and text; starts at this fixed value and is replaced by
     * applyToolbarColor.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set only from a palette swatch in onToolbarSwatchReady; 0 until then.
     */
    private int toolbarColor;

    /**
     * Returns "radio_event": the lower-cased name with "_event" appended.
     */
    private static String getEventName() {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A vibrant colour of -1 means no swatch was found, so the controls keep their current
     * background; the text colour is still applied, with -1 selecting the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantColorTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playControls != null)
                playControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(vibrantColorTextColor);
    }

    /**
     * -1 asks for the text colour of the toolbar_theme attribute; if that attribute resolves to 0
     * the previous textColor stays. The accent starts equal to the text colour and is replaced by
     * the theme's accent when the theme resolves. Icons are tinted with SRC_IN, which keeps each
     * icon's alpha shape and swaps its colour.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.textColor = textColor;
        }

        this.accentColor = this.textColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.textColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(this.textColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio261567_activity_title);

        // The controls are inflated into the stub; passing -1 (NO_ID) to setInflatedId leaves the
        // inflated root's own id in place instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View musicControls = stub.inflate();
            if (musicControls == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when not already cached, and each lookup may find nothing in
        // layouts without that control, hence the null checks before the listeners are set.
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

        // The recycler is used without a null check here and in several later methods, so
        // audio_main must contain R.id.recycler; setHasFixedSize tells it item changes do not
        // resize the list view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unset station, replaced by the default station id.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean mustRestorePosition = false;

        // Keys must match the ones written in onSaveInstanceState exactly, including
        // "LastBad7Html"; a mismatch would silently read null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress at save time makes the playlist load below use a maximum age of
            // 0 instead of one day.
            if (trackInfoItem != null)
                mustRestorePosition = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text at once, before any service connection supplies the
            // now-playing text.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no such extra, which disables the index-based
            // autoplay path.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // start playlist setup process
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new job starts here; the running
        // job's broadcast delivers the playlist to PlaylistManagerReceiver.
        if (!Radio261567_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261567_track_types, R.array.Radio261567_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;       // turn on refresh button

                // load saved playlist
                long maxAgeMillis;
                // A maximum age of 0 applies while track info is showing or pending; otherwise 24
                // * 60 * 60000 = 86,400,000 ms, one day.
                if (showingTrackInfo || mustRestorePosition) {
                    maxAgeMillis = 0L;
                } else {
                    maxAgeMillis = 24 * 60 * 60000L;      // one day
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // get playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261567/radio_playlist_35";
                builder = builder.addTracks(
                            this,
                            R.array.Radio261567_track_files,
                            R.array.Radio261567_track_titles,
                            R.array.Radio261567_track_descriptions,
                            R.array.Radio261567_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                setupPlaylistView();
            }
        } else {
            // Without saved state the flags are recomputed; with saved state the values restored
            // from the bundle above stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio261567_track_types, R.array.Radio261567_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running restarts the refresh animation, or marks it pending
            // until the menu exists.
            if (Radio261567_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // set control stream, handle volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Assumes the window service is present; only the display is null-checked.
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // set initial toolbar color
        applyToolbarColor(-1);
    }

    /**
     * Treats a missing TelephonyManager as having telephony, so only a device that reports
     * PHONE_TYPE_NONE counts as lacking it; used to hide and refuse the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows exactly one of play and pause: pause only when the argument is true and the service
     * holds this playlist; any other case shows play. Buttons are looked up lazily when not
     * cached.
     */
    private void updatePlayPauseButtons(boolean tellActivePlaylist) {
        boolean playing = tellActivePlaylist && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSameAs this activity's, whether or not
     * audio is currently playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Both references come from the bound services' binders and are only set while bound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared in onStop, so onStart does not bind a second time while a
     * bind is still waiting for onServiceConnected.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView currentTimeView;


    /**
     * Created during activity construction, so it uses that thread's looper and posted runnables
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Expands the refresh action view as a progress indicator; without a menu item yet, the
     * request is remembered in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag even with no menu item, so a stopped refresh is not replayed when
     * the menu is next created.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Reconciles cache records with files on disk and with current playback for each playlist
     * item, returning a Boolean that says whether the list must be redrawn. Its activity field has
     * to be set before execute, since doInBackground reads the playlist and both services through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio261567 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean recyclerUpdated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued items are only sent for download when this reports true.
                boolean isMobile = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    AudioItem item;
                    String url;
                    CacheItem cacheItem;

                    // When the service is on another playlist, an empty placeholder item is used
                    // as the current item for the isSameAs comparisons below.
                    if (isPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    // The loop also checks isCancelled, so cancelling in onStop ends the pass
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        url = item.uri;

                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isItemPresent(url)) {
                            cacheItem = activity.audioCacheService.getItem(url);

                            // A pinned record whose file is gone is unpinned; an unpinned
                            // DOWNLOADED record is pinned if its file exists or reset to NONE if
                            // not. Either way the list needs a redraw.
                            if (cacheItem.pinned) {
                                boolean exists = activity.isCachedItemFileExists(cacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    recyclerUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = activity.isCachedItemFileExists(cacheItem.fileName);
                                if (exists) {
                                    // mark as pinned
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    // remove from cache
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                recyclerUpdated = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued downloadable items that are not live streams are started;
                            // items still marked PLAYING or STREAMING that the service is not on
                            // are set to STOPPED.
                            if (isMobile && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isPlaying || !isCurrentItem) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    recyclerUpdated = true;
                                }
                            }
                        }

                        // The current item gets STREAMING or PLAYING while audio runs, or PAUSED;
                        // a stopped service leaves its state as reconciled above.
                        if (isPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                recyclerUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                recyclerUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file-existence reconciliation runs;
                    // playback states are left alone.
                    AudioItem item;
                    String url;
                    CacheItem cacheItem;

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        url = item.uri;

                        if (activity.audioCacheService.isItemPresent(url)) {
                            cacheItem = activity.audioCacheService.getItem(url);

                            if (cacheItem.pinned) {
                                boolean exists = activity.isCachedItemFileExists(cacheItem.fileName);
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    recyclerUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = activity.isCachedItemFileExists(cacheItem.fileName);
                                if (exists) {
                                    // mark as pinned
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    // remove from cache
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                recyclerUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return recyclerUpdated;
        }

        @Override
        protected final void onPostExecute(Object isUpdated) {
            // The background result is a boxed Boolean; redraws only for a pass that is not
            // cancelled, changed something, and still has a recycler.
            if (!isCancelled() && (Boolean) isUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Resolves the stored file name through the cache service's item path; false with no cache
     * service or a null or empty name.
     */
    private boolean isCachedItemFileExists(String path) {
        if (audioCacheService == null || path == null || path.length() == 0)
            return false;
        File localFile = new File(audioCacheService.getItemPath(path));
        return localFile.exists();
    }

    /**
     * The binder exposes the service through serviceRef, so audioService can be null; every later
     * use below checks it.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // Updates the controls first, then resumes blinking the time when the service is
            // paused on this playlist.
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // An empty service receives this playlist. A service already holding the same playlist
            // keeps its own instance and this activity adopts it, so index and state are shared
            // and the adapter shows that instance. A different playlist in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                // if service already contains our playlist, sync up
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The autoplay index starts a track only when the service is stopped, or paused on
                // another playlist; it is consumed either way, so a reconnect does not replay it.
                // Example: AutoPlayTrack 2 while the service is paused on this playlist only
                // clears the request.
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service switches its current file to "audio_cache.dat" and preloads this
            // station's cache file as soon as it connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261567_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the time view's visibility; started when playback is paused and stopped for
     * the other states, which also force the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;


    /**
     * Refreshes the position display once and reposts itself every 1000 ms only while the service
     * is playing, so it stops by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private SeekBar seekBar;

    /**
     * Builds share text from a track. Example: title "Song", album "Live", no artist, year "1999"
     * gives "Song (Live, 1999)"; a shareable URI is appended after a space. Without a title the
     * URI alone is used, and a null item leaves the text empty. The result goes through the
     * listening_to format string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean isAlbum = album != null && album.length() > 0;
                boolean isArtist = artist != null && artist.length() > 0;
                boolean isYear = year != null && year.length() > 0;
                String descriptiveSuffix = item.title;
                if (isAlbum || isArtist || isYear) {
                    descriptiveSuffix = item.title + " (";
                    if (isAlbum) {
                        descriptiveSuffix += album;
                        if (isArtist) {
                            descriptiveSuffix += ", " + artist;
                        }
                        if (isYear) {
                            descriptiveSuffix += ", " + year;
                        }
                    } else if (isArtist) {
                        descriptiveSuffix += artist;
                        if (isYear) {
                            descriptiveSuffix += ", " + year;
                        }
                    } else if (isYear) {
                        descriptiveSuffix += year;
                    }
                    descriptiveSuffix += ")";
                }
                listeningText = descriptiveSuffix;
                if (item.hasShareableUri()) {
                    if (descriptiveSuffix.length() > 0) {
                        descriptiveSuffix += " ";
                    }
                    descriptiveSuffix += item.uri;
                    listeningText = descriptiveSuffix;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                listeningText = item.uri;
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * External storage counts as available only in the MEDIA_MOUNTED state; read-only mounts fail
     * this test.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * 1 to 3 are runtime-permission request codes that also name the kind of sound to set, so
     * onRequestPermissionsResult knows which one to apply; 50 is the activity-result code for the
     * write-settings screen.
     */
    private final static int PERMISSIONS_REQUEST_RINGTONE = 1;
    private final static int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private final static int PERMISSIONS_REQUEST_ALARM_SOUND = 3;
    private final static int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids passed to showDialog and removeDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside-touch goes to the cancel listener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Stores the pending request and opens the system write-settings screen for this package; the
     * answer comes back in onActivityResult with code 50. Declining or cancelling the dialog
     * clears the pending request.
     */
    private void requestWriteSettings(final int ringtoneType, final int currentItem) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = currentItem;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                            startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                            return;

                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Without the storage permission, shows the rationale or requests it directly, with the sound
     * kind (1 to 3) as the request code. With it granted, maps the code to a RingtoneManager type,
     * sets the sound and clears the pending request.
     */
    private void requestSetSound(int ringtoneType, final int currentItem) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = currentItem;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale (this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio261567.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRingtoneType);
                                    return;

                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Radio261567.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setItemAsSound(currentItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    setItemAsSound(currentItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM_SOUND:
                    setItemAsSound(currentItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before API 23 there is no separate write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returning from the settings screen with the grant resumes the stored request through
     * requestSetSound, which then checks the storage permission; without the grant the request is
     * dropped. Other codes go only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        requestSetSound(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant for codes 1 to 3 sets the stored item as the matching sound; a denial does nothing.
     * The pending request is cleared afterwards for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value; the callers here pass only the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int type;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(type);
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index with an item, not a live stream,
     * and telephony for ringtones. Each failure shows a toast. The actual change is done by
     * SetRingtoneService, which gets the item, the playlist folder and the type as extras.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex))
            item = playlist.getItem(itemIndex);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(serviceIntent);
    }

    /**
     * Looks up and caches the time view on first use; later calls reuse it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Nulled in onStop and playTrack so setTrackTitle looks it up again; updatePlaybackUi uses
     * null to decide whether to fetch the now-playing title.
     */
    private TextView trackTitleView;


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261567_activity_title);
    }

    /**
     * A single toast is reused, so quick repeated taps replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (text == null || text.length() == 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's, which may be the same object,
     * and stores its name under "PLAYLIST_MODE" with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        // save mode for next time
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its setter, the local playlist directly; the name is
     * stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;

        // save mode for next time
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // nothing
    }

    /**
     * The share entry is pinned as an action or removed; refresh is kept only while
     * needRefreshAction is set, and a refresh animation requested earlier starts now that
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Options menu actions. The shuffle entries leave handled false, so super also receives them;
     * repeat entries count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The list position is saved before expanding, so setupPlaylistView can scroll
                // back to it after PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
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
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceAction = new Intent(audioService.getStopAction(), null, Radio261567.this, audioService.getClass());
                    startService(serviceAction);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text (unless it is no_track)
                // plus a shareable URI, else from the playlist's current item, and finally from
                // the station name when empty.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && -1 != playlist.getCurrentIndex()) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Only expandable playlists are refreshed on restart: status EXPANDED expands again, SAVED
     * reloads with a one-day maximum age, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio261567_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60000L);      // one day
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read before binding, on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries a player type extra; BIND_AUTO_CREATE creates the service if it
        // is not already running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent playbackIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            playbackIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so registrations stay paired with unregistrations.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // update UI for playback
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds, unregisters all three receivers and drops cached views so they are
     * looked up again after restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio261567_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is cleared along with serviceBound so onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running track-info lookup is cancelled with interruption so its listener has no pending
     * work to deliver after the activity is gone.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so restoreListPosition can scroll back after recreation or a
        // playlist reload.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys mirror those read in onCreate. The scroll offset is read from the dialog only while
     * it is showing and its view exists; otherwise that key is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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

    /**
     * The item id is the playlist index given to menu.add and the group id selects the action.
     * Handled groups return true even when a guard skips the action; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent intent;
            AudioItem audioItem;
            boolean updateService = false;
            switch (item.getGroupId()) {
                case GROUP_ID_RINGTONE:
                    // Write-settings access is requested first; storage permission is handled
                    // afterwards by requestSetSound, once settings can be written.
                    if (showRingtoneOption) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE, itemId);
                            break;
                        }
                        requestSetSound(PERMISSIONS_REQUEST_RINGTONE, itemId);
                    }
                    break;
                case GROUP_ID_NOTIFICATION_SOUND:
                    if (showNotificationOption) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, itemId);
                            break;
                        }
                        requestSetSound(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                    break;
                case GROUP_ID_ALARM_SOUND:
                    if (showAlarmOption) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(PERMISSIONS_REQUEST_ALARM_SOUND, itemId);
                            break;
                        }
                        requestSetSound(PERMISSIONS_REQUEST_ALARM_SOUND, itemId);
                    }
                    break;
                case GROUP_ID_SHARE:
                    if (showShareOption) {
                        AudioItem shareItem;

                        // A missing item or playlist only shows a toast; share text falls back to
                        // the station name when empty.
                        shareItem = null;
                        if (playlist != null) {
                            shareItem = playlist.getItem(itemId);
                            if (shareItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareItem != null) {
                            String text = buildListeningText(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case GROUP_ID_TRACK_INFO:
                    // Storing the item and showing the progress dialog starts the lookup, which
                    // begins in onPrepareDialog.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_ID_DOWNLOAD_AND_PLAY: {
                    // Downloadable, non-live items only. A PLAY intent for this index, playlist id
                    // and manager prefix is wrapped in a PendingIntent together with a
                    // PendingIntent that loads the saved playlist, and both go to the cache
                    // service's download request. Each PendingIntent gets a fresh code from
                    // RequestCodes.next(), because PendingIntent matching ignores extras and flag
                    // 0 would otherwise return an earlier one with another track.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            final Playlist servicePlaylist = playlist;
                            final String title = audioItem.title;

                            Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                            if (servicePlaylist != null) {
                                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", servicePlaylist.id);
                            }

                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261567_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                            }

                            intent = Radio261567_PlaylistManager.createLoadIntent(this, "Radio261567_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), intent, 0);
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service takes the request directly; otherwise the
                                // same request goes out as a DOWNLOAD action intent with the
                                // autoplay flag and PendingIntent as extras.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", autoplayIntent);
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
                case GROUP_ID_DOWNLOAD: {
                    // Same download path without autoplay; live streams and non-downloadable items
                    // are ignored.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; with no binding nothing is sent.
                case GROUP_ID_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both prepare groups simply play the chosen index.
                case GROUP_ID_PREPARE_PLAY:
                    // fall-through
                case GROUP_ID_PREPARE:
                    // play now
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_ID_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // index is its current track.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // pause player
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_ID_STOP:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // stop player
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets the stored playback progress of the chosen item to 0; if that item is the
                // one playing, playback is stopped first. The list is redrawn only when something
                // changed.
                case GROUP_ID_INCREMENTAL_PLAY:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                String sourceUri = playlist.getUri(itemId);
                                audioCacheService.setItemProgress(sourceUri, 0);
                            }
                            updateService = true;
                        } else {
                            if (audioCacheService != null) {
                                String sourceUri = playlist.getUri(itemId);
                                audioCacheService.setItemProgress(sourceUri, 0);
                                updateService = true;
                            }
                        }

                        if (updateService) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_ID_DELETE:
                    // Deletion goes to the bound cache service, or to a DELETE action intent for
                    // the cache service when not bound.
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    // Track Info

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs: the info dialog, whose OK and cancel both clear
        // showingTrackInfo, and an indeterminate progress dialog whose cancel ends the running
        // lookup.
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);

                // The view is inflated each time the dialog is created; showDialog reuses a
                // created dialog until removeDialog, which is why contents are filled in
                // onPrepareDialog on every show.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                    })
                    .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Removing the dialog after cancelling means the next request creates a
                        // fresh progress dialog and starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections (title aside) shows its heading, divider and text only when
        // the value is non-empty, and hides all three otherwise.
        if (DIALOG_SHOWING_TRACK_INFO == id && showingTrackInfo && trackInfoView != null) {
            TextView textView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title shows the track_has_no_title string instead of a blank line.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading;
            View line;

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new description text has been laid
                    // out; an earlier scroll could be clamped to the old height.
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
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        } else if (DIALOG_GETTING_TRACK_INFO == id) {
            // Preparing the progress dialog starts the lookup for trackInfoItem; with no item the
            // dialog is simply removed.
            if (trackInfoItem != null) {
                // Live streams are queried with StreamInfoTask2 unless this URL last returned no
                // status; the listener records or clears the bad URL before showing the result.
                if (trackInfoItem.type.isLiveStream()) {
                    if (isNotLastBadHtml(trackInfoItem.uri)) {
                        final AudioItem item = trackInfoItem;
                        StreamInfoTask2.Listener statusListener = new StreamInfoTask2.Listener() {
                            @Override
                            public void onStreamStatus(StreamStatus streamStatus) {
                                if (streamStatus == StreamStatus.empty()) {
                                    // remember the url so it is not queried again
                                    lastBadHtml = item.uri;
                                } else {
                                    lastBadHtml = null;
                                }
                                showTrackInfo(item, streamStatus);
                            }
                        };

                        trackInfoItem = item;

                        StreamInfoTask2 streamTask = new StreamInfoTask2(statusListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        // known to have no metadata, show what we have
                        final AudioItem item = trackInfoItem;
                        final StreamStatus status = StreamStatus.empty();

                        showTrackInfo(item, status);
                    }
                } else {
                    // Other tracks are read for tags: assets through AssetInfoTask on an opened
                    // file descriptor, everything else through StreamInfoTask on the URI. Both
                    // share one listener that fills the fields and swaps the dialogs on the
                    // handler.
                    final AudioItem item = trackInfoItem;

                    trackInfoItem = item;

                    TrackInfoTask.Listener requestListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_SHOWING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(requestListener);
                        trackInfoTask = assetTask;

                        try {
                            // The playlist folder prefixes the asset path when set. Example:
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        applyTrackInfo(item, StreamStatus.empty());

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_SHOWING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(requestListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Records the text first so it is saved even when no title view exists.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts its current index; nothing
            // happens until the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
                // counts as OFF.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null)
                    mode = playlist.repeatMode;

                switch (mode) {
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
    public void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneOption && hasTelephony()) {
            menu.add(GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(GROUP_ID_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(GROUP_ID_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    // Playlist / track handling

    private void playTrack(int index) {
        // Sets the local index, then gets the item from the adapter, so a playlist without an
        // adapter does not play. The service gets this playlist and a PLAY intent for the index.
        // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes the
        // controls.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio261567.this, audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Three outcomes: a service playlist that matches needs no index work; one that isSameAs but
     * differs gets the new playlist positioned on the track the service is playing, found first by
     * item and then by URI (e.g. index 4 of the old list found at 6); any other playlist returns
     * without changing the service. Matching playlists then take the service's playback state and
     * replace it in the service.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (servicePlaylist.matches(this.playlist)) {
                    // already in sync
                } else if (servicePlaylist.isSameAs(playlist)) {
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // find current index in new service so it can continue to play
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                } else {
                    return;
                }

                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Menu group ids used by onCreateContextMenu and onContextItemSelected; they must stay
     * distinct, since the group alone selects the action.
     */
    private static final int GROUP_ID_TRACK_INFO = 6;

    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PREPARE_PLAY = 14;
    private static final int GROUP_ID_PREPARE = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_INCREMENTAL_PLAY = 18;
    private static final int GROUP_ID_DELETE = 19;


    /**
     * Private preferences shared by the shuffle and repeat settings under AUDIO_PREFERENCES.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static final String AUDIO_PREFERENCES = "com.teldalio.musicradio.AudioActivity";

    private Playlist playlist;

    /**
     * Order of preference: the local playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position and runs any pending autoplay. Because && binds tighter than ||, playback starts
     * when the service is stopped, or paused on a different playlist.
     */
    private void setupPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261567);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // now start autoplay if needed
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE service
     * starts; the file name matches the one used for loading and expanding.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261567.PlaylistManager.action.SAVE", null, this, Radio261567_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261567_playlist.json");
        Radio261567_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
     * the maximum age goes as an extra.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261567.PlaylistManager.action.LOAD", null, this, Radio261567_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261567_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying name, modes and owner, passes the ids of
     * the four resource arrays, and asks it to save after expanding; PLAYLIST_EXPANDED or ERROR
     * stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261567.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261567_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio261567/radio_playlist_35";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();

        Radio261567_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261567_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261567_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261567_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261567_track_types);

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261567_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Saves the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playlist's playback state and current index, in this activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
            index = 0;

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

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to the top row when nothing was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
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
            if ("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // we have now loaded the playlist from file
                boolean isSyncNeeded = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // reset repeat mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat is reset to OFF for the loaded playlist, while shuffle keeps the mode
                // read from the previous playlist or the service.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio261567_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();

                    // Written straight back to file once loaded.
                    savePlaylistToFile();

                    if (isSyncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update playback UI
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // need to expand the local playlist for the first time
                expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as after a load but without saving, since the expand request
                // already asked the manager to save, and the refresh animation stops.
                boolean isSyncNeeded = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // reset repeat mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio261567_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();

                    if (isSyncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.teldalio.musicradio.Radio261567.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws for a status name it does not know; only
                    // ERROR_EXPANDING stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receiver that gets notification of changes in audio status
     */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                // handle state change
                String stateString = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

                // Preparing shows the now-playing title and resets position; Stopped resets
                // position and blanks any title other than no_track; Paused starts blinking;
                // Playing refreshes the controls and stops blinking. Every state change redraws
                // the list.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; while stopped, new text is blanked if the title
                // already shows something other than no_track.
                String nowPlayingText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String error = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist. The title is fetched only while the
        // title view is not cached, the time comes from the position (-1 shows "0:00"), and
        // position polling starts one second later while playing. Pause shows only when the
        // service is playing.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
}
