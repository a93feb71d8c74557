/*
 * Runs the list screen for one radio station playlist: it shows the tracks in a RecyclerView,
 * drives play, pause, stop, previous and next through AudioService, and reflects the service's
 * state in a title line, time text, seek bar and play/pause buttons. The playlist is either built
 * straight from resource arrays in onCreate or, when it is expandable, loaded or expanded by
 * Radio261491_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and then pass
 * through syncServicePlaylist and refreshPlaylistView. onStart binds the audio service and
 * registers three local receivers, and onStop undoes both. The audioService and playlist fields
 * are shared by nearly every method, so each path checks them for null first. Context menu actions
 * cover track info, sharing, downloads and setting a track as a ringtone after the needed
 * permissions.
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

public class Radio261491 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One helper shared by all instances; isParentReachable asks it whether the "material" parent
     * can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Holds the base colour last passed to onToolbarSwatchReady, and only when that colour was not
     * -1; it paints the background of the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing so it can be
     * saved as "StatusText" and shown again after recreation. The Stopped and now-playing handlers
     * compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set when the audio binding connects and cleared in onDestroy; it can also be null while the
     * bind is pending, so callers test it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection when the cache service connects or disconnects.
     */
    private boolean cacheBound;
    /**
     * When this is null, the download and delete menu actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Like the other two receivers, it is created and registered in onStart and unregistered and
     * nulled in onStop, so the null test in onStart registers it again on the next start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so no cache pass keeps running once the screen is hidden.
     */
    private Radio261491.CacheSyncTask cacheSyncTask;
    /**
     * Root view inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved while the dialog shows and posted back in
     * onPrepareDialog so a recreated dialog returns to the same spot; new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; a null or empty one hides its heading,
     * divider line and text, so non-stream info clears the shoutcast field and stream info clears
     * artist, album and year.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before dialog 3 is shown, saved under
     * "GettingTrackInfo" so a recreated activity can resume, and cleared when the result arrives,
     * the fetch fails or the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info task; the progress dialog's cancel and onDestroy cancel it so its callback does
     * not update a finished screen.
     */
    TrackInfoTask currentTask;
    /**
     * Compared by isNewHtml with a live stream's URI: when they are equal, the status lookup is
     * skipped and empty status is shown. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts the track resource arrays; it decides whether the
     * playlist comes from the playlist manager, whether onRestart reloads it and whether onStop
     * saves it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the service and the playlist are ready; whichever of the
     * service connection or refreshPlaylistView sees both first acts on it and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null before the menu exists or after refresh
     * was removed from it; show and hide of the refresh progress expand or collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show it once the item exists; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should display info; the dialog's OK and cancel clear it, and
     * onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. It may be swapped for the service's own Playlist object when both are
     * the same list, or for one loaded by the playlist manager.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station chosen yet; onCreate fills in the default from StationNames, and share
     * text falls back to that station's name.
     */
    int stationId = -1;
    /**
     * While a permission flow is pending this holds the context menu action code (1 ringtone, 2
     * notification, 3 alarm), which also serves as the permission request code; -1 means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * While a permission flow is pending this holds the list position of the chosen track, not a
     * ringtone type; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and then reused, so each message replaces the previous text
     * instead of creating another Toast.
     */
    private Toast toast = null;
    /**
     * Replaced in applyThemeColors whenever a base colour is given or the toolbar theme attribute
     * resolves.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound and serviceStarting together keep onStart and playTrack from binding the audio
     * service a second time; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * With these defaults the context menu offers only track info and share; the ringtone,
     * notification and alarm entries appear only when their flags are true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu shows share as an always-visible action or removes it.
     */
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks post their dialog changes
     * through it so the UI is touched from that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is used
     * once, by the service connection or by refreshPlaylistView, then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding for AudioService; on connect it reconciles the screen's playlist with the service's
     * and honours any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks that follow allow for
            // the reference yielding nothing.
            Radio261491.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio261491.this.serviceBound = true;
            // The UI is refreshed first so the title, time and buttons match the service before
            // any playlist swap.
            Radio261491.this.updatePlaybackUi();
            // A service already paused on this playlist makes the elapsed time blink at once, as a
            // Paused broadcast would.
            if ((Radio261491.this.audioService != null) && Radio261491.this.isPlayingPlaylist()
                    && (Radio261491.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                Radio261491.this.startBlinking();
            }

            if ((Radio261491.this.playlist != null) && (Radio261491.this.audioService != null)) {
                Playlist servicePlaylist = Radio261491.this.audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it; the screen's list only goes to
                // the service when the service has none or an empty one.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When both describe the same list, the screen adopts the service's object so
                    // current index and playback state are shared, and the adapter is pointed at
                    // it.
                    if (Radio261491.this.playlist.isSameAs(servicePlaylist)) {
                        Radio261491.this.playlist = servicePlaylist;
                        Radio261491.this.audioService.playerType = 3;
                        Radio261491.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio261491.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it receives the screen's playlist, with
                    // auto-play turned off.
                    Radio261491.this.audioService.setPlaylist(Radio261491.this.playlist);
                    Radio261491.this.audioService.playerType = 3;
                    Radio261491.this.audioService.setAutoPlay(false);
                }

                // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
                // plays; if the service is paused on this same playlist nothing is started, so the
                // user's paused track is kept.
                if (Radio261491.this.autoPlayTrack >= 0) {
                    if (Radio261491.this.audioService.isStopped() || (Radio261491.this.audioService.isPaused() && !Radio261491.this.playlist.isSameAs(Radio261491.this.audioService.getPlaylist()))) {
                        Radio261491.this.playTrack(Radio261491.this.autoPlayTrack);
                    }
                    Radio261491.this.autoPlayTrack = -1;
                    Radio261491.this.autoPlayPending = false;
                    // Returning here skips the autoPlayPending branch, so an explicit track index
                    // wins over the track 0 request.
                    return;
                }

                if (Radio261491.this.autoPlayPending) {
                    Radio261491.this.playTrack(0);
                    Radio261491.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService still points at the old instance until
            // onDestroy.
            Radio261491.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Connect hands over the service instance, selects the shared cache file and then
            // preloads this screen's own cache file, in that order.
            Radio261491.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio261491.this.cacheBound = true;
            Radio261491.this.audioCacheService.changeCurrentFile("audio_cache.dat");
            Radio261491.this.audioCacheService.preloadFile("Radio261491_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio261491.this.cacheBound = false;
            // The listener is dropped with the binding so nothing keeps using it.
            Radio261491.this.cacheListener = null;
        }
    };
    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Skipped until the time view has been looked up by setTimeText.
            if (Radio261491.this.timeCurrentView != null) {
                if (Radio261491.this.blinkVisible) {
                    Radio261491.this.timeCurrentView.setVisibility(0);
                } else {
                    Radio261491.this.timeCurrentView.setVisibility(4);
                }

                // Flipping after each tick makes successive ticks alternate visible and invisible;
                // stopBlinking forces the view visible again.
                Radio261491.this.blinkVisible = !Radio261491.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reschedules itself one second later while the service is
     * playing; once playback stops it is not posted again until updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio261491.this.audioService != null) {
                if (Radio261491.this.seekBar != null) {
                    int position = Radio261491.this.audioService.getPosition();
                    // A position of -1 means none is known; the bar gets that value and the text
                    // shows "0:00".
                    if (position != -1) {
                        Radio261491.this.seekBar.setProgress(position);
                        Radio261491.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio261491.this.seekBar.setProgress(position);
                        Radio261491.this.setTimeText("0:00");
                    }

                    if (Radio261491.this.audioService.isPlaying()) {
                        Radio261491.this.seekBar.postDelayed(Radio261491.this.progressUpdater, 1000L);
                    }
                    // The seek bar path returns here so the text-only path below runs only when
                    // there is no seek bar.
                    return;
                }

                // Without a seek bar only the time text changes; setTimeText above has already
                // looked up timeCurrentView, which is used for the next post.
                int position = Radio261491.this.audioService.getPosition();
                if (position != -1) {
                    Radio261491.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio261491.this.setTimeText("0:00");
                }

                if (Radio261491.this.audioService.isPlaying()) {
                    Radio261491.this.timeCurrentView.postDelayed(Radio261491.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here fall through to super.onOptionsItemSelected.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This menu entry shows the no_current_track message and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text is built in three steps: the service's now playing text plus the item's
            // shareable URI, else the playlist's current item, else the station name.
            case R.id.share: {
                String shareText = "";
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if ((currentTitle != null) && (currentTitle.length() > 0)) {
                        String noTrack = this.getString(R.string.no_track);
                        // Text equal to the no_track string is not shared, so an idle service does
                        // not produce a "listening to" line about nothing.
                        if (!currentTitle.equals(noTrack)) {
                            shareText = this.getString(R.string.listening_to, currentTitle);
                        }
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        // A space separates the title text from the URI only when there is title
                        // text; with none, the URI alone is appended.
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    AudioItem playlistItem = this.playlist.getCurrentItem();
                    shareText = this.buildNowPlayingText(playlistItem);
                }

                // Fallback when neither source gave text: "listening to" with the station name of
                // stationId.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                }

                // A plain text ACTION_SEND intent is started directly, with the share text in
                // EXTRA_TEXT.
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    // Stopping goes through an intent carrying the service's own stop action and
                    // class, so the service handles it as a start command.
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; without one they go
                // on to super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // setPlaylistMode also updates the service's playlist and stores the mode, and
                // passes no message so no toast appears.
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, (String) null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, (String) null);
                break;
            case R.id.refresh: {
                // Refresh saves the scroll position, then asks the playlist manager to expand the
                // playlist again; expandPlaylist also shows the refresh progress.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;

                break;
            }
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Builds the "listening to" text. Title with album, artist and year gives "Title (Album,
     * Artist, Year)"; title alone gives "Title"; remote items add " url". With no title, the URL
     * alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";
        // A null item gives the "listening to" string with empty text.
        if (item != null) {
            String text = item.title;
            if ((text != null) && (text.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                // The name genre is kept, but it holds the item's year.
                String genre = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasGenre = (genre != null) && (genre.length() > 0);
                // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
                // title alone with no other fields gives just "Song".
                if (hasAlbum || hasArtist || hasGenre) {
                    itemText = text + " (";
                    if (hasAlbum) {
                        itemText = itemText + album;
                        if (hasArtist) {
                            itemText = itemText + ", " + artist;
                        }

                        if (hasGenre) {
                            itemText = itemText + ", " + genre;
                        }
                    } else if (hasArtist) {
                        itemText = itemText + artist;
                        if (hasGenre) {
                            itemText = itemText + ", " + genre;
                        }
                    } else if (hasGenre) {
                        itemText = itemText + genre;
                    }

                    itemText = itemText + ")";
                } else {
                    itemText = text;
                }

                // A shareable URI follows the title text after one space.
                if (item.hasShareableUri()) {
                    if (itemText.length() > 0) {
                        itemText = itemText + " ";
                    }

                    itemText = itemText + item.uri;
                }
            } else {
                // Without a title, the item's URI is used as the text when it is non-empty,
                // whether or not it is shareable.
                text = item.uri;
                if ((text != null) && (text.length() > 0)) {
                    itemText = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, so callers receive formatted
        // text even for an empty item.
        return this.getString(R.string.listening_to, new Object[]{itemText});
    }

    /**
     * Stores the action and track position, then needs the external storage write permission: when
     * held it applies at once; otherwise it asks, showing a rationale dialog first when Android
     * says one is due. A later grant arrives in onRequestPermissionsResult, which reads the stored
     * position.
     */
    private void applyRingtoneWithPermission(int ringtoneType, int position) {
        this.pendingRequestCode = ringtoneType;
        this.pendingRingtoneType = position;
        // A return value other than 0 from checkSelfPermission means the permission is not
        // granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons of the confirm dialog; -2 is the
                        // negative button and -1 the positive one, and any other value also clears
                        // the pending request.
                        switch (which) {
                            case -2:
                                Radio261491.this.pendingRequestCode = -1;
                                Radio261491.this.pendingRingtoneType = -1;
                                break;
                            case -1:
                                // The pending action code doubles as the request code, so
                                // onRequestPermissionsResult can tell which kind of sound to set.
                                ActivityCompat.requestPermissions(Radio261491.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio261491.this.pendingRequestCode);
                                break;
                            default:
                                Radio261491.this.pendingRequestCode = -1;
                                Radio261491.this.pendingRingtoneType = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio261491.this.pendingRequestCode = -1;
                        Radio261491.this.pendingRingtoneType = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            } else {
                // No rationale is needed, so the request goes straight out with the action code as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Maps the menu action to the type setAsRingtone expects: 1 to 1, 2 to 2, and 3 to 4.
            // For example, action 3 (alarm) with position 5 calls setAsRingtone(5, 4), which
            // getRingtoneTypeName names as an alarm sound.
            switch (ringtoneType) {
                case 1:
                    this.setAsRingtone(position, 1);
                    break;
                case 2:
                    this.setAsRingtone(position, 2);
                    break;
                case 3:
                    this.setAsRingtone(position, 4);
            }

            // The pending values are cleared once the request has been applied directly.
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }

    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved playlist JSON no older than
        // maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast to PlaylistManagerReceiver. onCreate passes one day, or 0 when a track info
        // dialog is being shown or restored.
        Intent plm = new Intent("com.teldalio.musicradio.Radio261491.PlaylistManager.action.LOAD", (Uri) null, this, Radio261491_PlaylistManager.class);
        plm.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261491_playlist.json");
        plm.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(plm);
    }

    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        // The task and pending item are cleared first because the fetch is finished once this
        // runs.
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // The rest runs through the handler so the dialogs are changed on the main thread even
            // when the status callback arrives on another thread.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    Radio261491.this.removeDialog(3);
                    String shoutcast;
                    // Status data that is null or equal to StreamStatus.empty() leaves only the
                    // item title and no stream section.
                    if ((status != null) && (status != StreamStatus.empty())) {
                        String EOL = System.getProperty("line.separator");
                        // A current song title is added under the station title after two line
                        // breaks, giving for example "Station", a blank line, then "Song".
                        if (status.getSongTitle().length() > 0) {
                            Radio261491.this.trackInfoTitle = item.title + EOL + EOL + status.getSongTitle();
                        } else {
                            Radio261491.this.trackInfoTitle = item.title;
                        }

                        int statusResId = R.string.metadata_status_online;
                        // An online value of 0 selects the offline status text; any other value
                        // selects online.
                        if (status.online == 0) {
                            statusResId = R.string.metadata_status_offline;
                        }

                        // The stream section lists status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, one per line.
                        shoutcast = Radio261491.this.getString(statusResId) + EOL + Radio261491.this.getString(R.string.metadata_current_listeners, new Object[]{status.currentListeners, status.uniqueListeners}) + EOL + Radio261491.this.getString(R.string.metadata_peak_listeners, new Object[]{status.peakListeners}) + EOL + Radio261491.this.getString(R.string.metadata_max_listeners, new Object[]{status.maxListeners}) + EOL + Radio261491.this.getString(R.string.metadata_bitrate, new Object[]{status.bitrate});
                    } else {
                        Radio261491.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    Radio261491.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so values left over from a previous track
                    // are hidden by onPrepareDialog.
                    Radio261491.this.trackInfoArtist = "";
                    Radio261491.this.trackInfoAlbum = "";
                    Radio261491.this.trackInfoYear = "";
                    Radio261491.this.trackInfoDescription = item.description;
                    // Scroll is reset so new info opens at the top.
                    Radio261491.this.trackInfoScrollY = 0;
                    Radio261491.this.showingTrackInfo = true;
                    // Setting showingTrackInfo before showDialog is needed because onPrepareDialog
                    // fills the view only when it is true.
                    Radio261491.this.showDialog(2);
                    Radio261491.this.isNewHtml(item.uri);
                }
            });
        }

    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        // The same mode goes to the screen's playlist and to the service's playlist, which may be
        // the same object.
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
        }

        Playlist currentPlaylist = null;
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name under "PLAYLIST_MODE" and committed
                // synchronously.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // The toggle button passes a message to show; menu calls pass null and stay silent.
        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }

    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            // The service is told through setRepeatMode rather than by setting a field on its
            // playlist.
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under "REPEAT_MODE" in the same preferences file as the
                // shuffle mode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            this.showToast(message);
        }

    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons get the same click listener, which tells them apart by the which value;
        // back or outside-touch cancel goes to cancelListener.
        AlertDialog alertDialog = (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create();
        alertDialog.show();
    }

    // Fills the track info fields for a live stream from its status data.
    private void fillStreamTrackInfo(AudioItem item, StreamStatus status) {
        String shoutcast;
        if ((status != null) && (status != StreamStatus.empty())) {
            String EOL = System.getProperty("line.separator");
            // A current song title is placed under the item title after two line breaks; with none
            // the item title is used alone.
            this.trackInfoTitle = status.getSongTitle().length() > 0 ? item.title + EOL + EOL + status.getSongTitle() : item.title;
            // An online value of 0 selects the offline text; the remaining lines give listener
            // counts and bitrate.
            shoutcast = this.getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL + this.getString(R.string.metadata_current_listeners, new Object[]{status.currentListeners, status.uniqueListeners}) + EOL + this.getString(R.string.metadata_peak_listeners, new Object[]{status.peakListeners}) + EOL + this.getString(R.string.metadata_max_listeners, new Object[]{status.maxListeners}) + EOL + this.getString(R.string.metadata_bitrate, new Object[]{status.bitrate});
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        // Fields that do not apply to a stream are blanked so the dialog hides them.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private boolean cachedFileExists(String fileName) {
        // False for a missing cache service or a null or empty name; otherwise true only when the
        // file at the service's path for that name exists.
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // ensureInitialized is called before matches is used.
                Playlist.ensureInitialized();
                // Once matches shows the service already holds this screen's playlist object, the
                // index search is skipped.
                if (!servicePlaylist.matches(this.playlist)) {
                    // When the service holds a different playlist, it keeps its own and nothing is
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only while it still points at the
                    // service's current item; otherwise that item is looked up in the new
                    // playlist, first as an item and then by URI. For example, an item at index 4
                    // of the old list and index 2 of the new one gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the list rows show the same state as
                // the service.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            // The service gets the new playlist with player type 3, the value used at each
            // hand-off in this screen.
            this.audioService.playerType = 3;
        }
    }

    private void stopBlinking() {
        // Forcing the view visible after stopping ensures a tick that hid the time does not leave
        // it hidden.
        if ((this.blinker != null) && (this.timeCurrentView != null)) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily because onStop drops the cached reference.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track position, so the menu goes to super.
        if (itemId != -1) {
            // The group id carries the action and the item id carries the track position, matching
            // the menu.add(group, position, ...) calls in onCreateContextMenu.
            switch (menuItem.getGroupId()) {
                case 1:
                    // The ringtone, notification and alarm actions each need the system write
                    // settings permission first; without it the request goes to the settings
                    // screen, whose result resumes in onActivityResult.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.applyRingtoneWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.applyRingtoneWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.applyRingtoneWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Shares the chosen row's item, not the one that is playing.
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem text = this.playlist.getItem(itemId);
                            if (text != null) {
                                String text1 = this.buildNowPlayingText(text);
                                // buildNowPlayingText wraps its text in listening_to, so the
                                // station name fallback applies only when that result is empty.
                                if (text1.length() == 0) {
                                    text1 = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationId)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text1);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Stores the chosen item and shows the progress dialog; onPrepareDialog then
                // starts the lookup that fills the info dialog.
                case 6:
                    if (this.playlist != null) {
                        AudioItem text = this.playlist.getItem(itemId);
                        if (text != null) {
                            this.pendingItem = text;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download and then play: only a downloadable item that is not a live stream
                // qualifies, and the play intent for this position is wrapped in a PendingIntent
                // that the cache service fires when the download completes.
                case 11:
                    if (this.playlist != null) {
                        AudioItem text = this.playlist.getItem(itemId);
                        if ((text != null) && text.isDownloadable() && !text.type.isLiveStream()) {
                            // A fresh request code from RequestCodes.next() keeps this
                            // PendingIntent from being merged with an earlier one that has an
                            // equal intent.
                            int playRequestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = text.title;
                            Intent intent = new Intent("com.teldalio.musicradio.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261491_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                            }

                            // A PendingIntent that reloads this screen's playlist file rides
                            // along, so the service can reload the list when it acts on the play
                            // request.
                            Intent loadIntent = Radio261491_PlaylistManager.createLoadIntent(this, "Radio261491_playlist.json");
                            PendingIntent piLoad = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", piLoad);
                            PendingIntent piPlay = PendingIntent.getService(this, playRequestCode, intent, 0);
                            if (piPlay != null) {
                                // A bound cache service takes the request directly; otherwise
                                // AudioCacheService is started with the URI, autoplay true and the
                                // play PendingIntent as extras.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadItem(text.uri, false, true, piPlay);
                                } else {
                                    Intent dlIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    dlIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", text.uri);
                                    dlIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", piPlay);
                                    this.startService(dlIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: the same downloadable, not-live test, with autoplay false and no
                // play intent.
                case 12:
                    if (this.playlist != null) {
                        AudioItem text = this.playlist.getItem(itemId);
                        if ((text != null) && text.isDownloadable() && !text.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                Intent dlIntent1 = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                dlIntent1.putExtra("com.teldalio.musicradio.extra.FROM_URI", text.uri);
                                dlIntent1.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                this.startService(dlIntent1);
                            } else {
                                this.audioCacheService.download(text.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the action does nothing.
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both actions play the chosen track.
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        // Pause is sent only when the service plays this playlist and the chosen
                        // row is its current track; for any other row nothing happens.
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        // Stop follows the same rule as pause: only the row that is current in the
                        // service's playlist.
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        // Resets the stored play progress to 0. The current track is stopped
                        // first, and other tracks only have their progress reset, which needs the
                        // cache service.
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        boolean changed = false;
                        if (isCurrent) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        // The list is redrawn only when progress was actually reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        // Deletes the item's cached file through the bound cache service, or by
                        // starting the service with a DELETE intent.
                        AudioItem deleteItem = this.playlist.getItem(itemId);
                        if (deleteItem != null) {
                            if (this.audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.audioCacheService.deleteItem(deleteItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        // Every group handled above returns true, even when its feature flag was off and nothing
        // was done.
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio261491_activity_title);
        // The controls stub is inflated with radio_controls; an inflated id of -1 leaves the
        // inflated view with its own id, and the stub is hidden if inflation gives nothing.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(8);
            }
        }

        // Each control is looked up only when not already known, and all three report clicks to
        // onClick here.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The layout manager is kept in a field because save and restore of the list position use
        // it.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // stationId is -1 unless it was set before onCreate, so a fresh screen takes the default
        // station.
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track info dialog state; a saved pending item means an info lookup was
        // running, which onCreate later uses to load the playlist with no age limit.
        if (savedState != null) {
            this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            // A restored status text is shown on the title line at once.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            // A missing extra gives -1, meaning no auto-play.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the playlist manager is idle: an expandable playlist is requested from it, with
        // 86,400,000 ms (24 hours) as the age limit or 0 when track info is involved; otherwise
        // the playlist is built at once from the resource arrays and displayed.
        if (!Radio261491_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261491_track_types, R.array.Radio261491_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 86400000L;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                // Built lists use repeat OFF and the current shuffle mode, and record this class
                // as owner.
                pb.name = "Radio261491/radio_playlist_21";
                pb = pb.addTracks(this, R.array.Radio261491_track_files, R.array.Radio261491_track_titles, R.array.Radio261491_track_descriptions, R.array.Radio261491_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.shuffleMode = this.getPlaylistMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.ownerClassName = this.getClass().getName();
                this.playlist = pb.build();
                this.refreshPlaylistView();
            }
        } else {
            // The manager is already loading, saving or expanding, so its broadcast will deliver
            // the playlist; on a fresh start only the expandability flags are set here.
            if (savedState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261491_track_types, R.array.Radio261491_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // During an expansion the refresh progress is shown, or remembered until the menu
            // exists.
            if (Radio261491_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive its colours from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write settings screen. If the permission is
        // now held and both pending values survive, the flow continues to the storage permission
        // step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (!this.canWriteSettings()) {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            } else if ((this.pendingRequestCode != -1) && (this.pendingRingtoneType != -1)) {
                this.applyRingtoneWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // An invalid position adds no menu items. Each entry's group id is the action and its item
        // id is the position, which onContextItemSelected reads back.
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            AudioItem trackItem = this.playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // Track info is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony.
            if (this.ringtoneMenuEnabled && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Show-as-action value 2 keeps share always visible in the toolbar.
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a progress request made before the
        // menu existed is applied now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is passed on to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 is the track info view. OK and cancel both clear showingTrackInfo, so
            // onPrepareDialog will not refill it and a recreated activity will not reopen it.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okayListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        Radio261491.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        Radio261491.this.showingTrackInfo = false;
                    }
                };
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, okayListener).setOnCancelListener(cancelListener).create();
                break;
            // Dialog 3 is an indeterminate progress dialog shown while info is fetched; cancelling
            // it cancels the task, clears the pending item and removes the dialog.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (Radio261491.this.currentTask != null) {
                            Radio261491.this.currentTask.cancel(true);
                            Radio261491.this.currentTask = null;
                            Radio261491.this.pendingItem = null;
                            Radio261491.this.removeDialog(3);
                        }

                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        // The task is cancelled so its callback cannot update this activity after it is destroyed.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list's scroll position is stored on each pause so refreshPlaylistView can restore
        // it.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional field below follows one rule: when non-empty its heading, divider
                // line and text are made visible (0) and filled; when null or empty all three are
                // gone (8).
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    TextView ta3 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (ta3 != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                            ta3.setText(this.trackInfoTitle);
                        } else {
                            ta3.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View result = this.trackInfoView.findViewById(R.id.artist_heading);
                    View allYourAssets2 = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (result != null) {
                            result.setVisibility(0);
                        }

                        if (allYourAssets2 != null) {
                            allYourAssets2.setVisibility(0);
                        }

                        if (valueView != null) {
                            valueView.setText(this.trackInfoArtist);
                            valueView.setVisibility(0);
                        }
                    } else {
                        if (result != null) {
                            result.setVisibility(8);
                        }

                        if (allYourAssets2 != null) {
                            allYourAssets2.setVisibility(8);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(8);
                        }
                    }

                    result = this.trackInfoView.findViewById(R.id.album_heading);
                    allYourAssets2 = this.trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (result != null) {
                            result.setVisibility(0);
                        }

                        if (allYourAssets2 != null) {
                            allYourAssets2.setVisibility(0);
                        }

                        if (valueView != null) {
                            valueView.setText(this.trackInfoAlbum);
                            valueView.setVisibility(0);
                        }
                    } else {
                        if (result != null) {
                            result.setVisibility(8);
                        }

                        if (allYourAssets2 != null) {
                            allYourAssets2.setVisibility(8);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(8);
                        }
                    }

                    result = this.trackInfoView.findViewById(R.id.year_heading);
                    allYourAssets2 = this.trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (result != null) {
                            result.setVisibility(0);
                        }

                        if (allYourAssets2 != null) {
                            allYourAssets2.setVisibility(0);
                        }

                        if (valueView != null) {
                            valueView.setText(this.trackInfoYear);
                            valueView.setVisibility(0);
                        }
                    } else {
                        if (result != null) {
                            result.setVisibility(8);
                        }

                        if (allYourAssets2 != null) {
                            allYourAssets2.setVisibility(8);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(8);
                        }
                    }

                    result = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    allYourAssets2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (result != null) {
                            result.setVisibility(0);
                        }

                        if (allYourAssets2 != null) {
                            allYourAssets2.setVisibility(0);
                        }

                        if (valueView != null) {
                            valueView.setText(this.trackInfoShoutcast);
                            valueView.setVisibility(0);
                        }
                    } else {
                        if (result != null) {
                            result.setVisibility(8);
                        }

                        if (allYourAssets2 != null) {
                            allYourAssets2.setVisibility(8);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(8);
                        }
                    }

                    result = this.trackInfoView.findViewById(R.id.description_heading);
                    allYourAssets2 = this.trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (result != null) {
                            result.setVisibility(0);
                        }

                        if (allYourAssets2 != null) {
                            allYourAssets2.setVisibility(0);
                        }

                        if (valueView != null) {
                            valueView.setText(this.trackInfoDescription);
                            valueView.setVisibility(0);
                            // The saved scroll is applied through post so it runs after the text
                            // has been laid out.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                Runnable doScroll = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio261491.this.trackInfoScrollY);
                                    }
                                };
                                scrollView.post(doScroll);
                            }
                        }
                    } else {
                        if (result != null) {
                            result.setVisibility(8);
                        }

                        if (allYourAssets2 != null) {
                            allYourAssets2.setVisibility(8);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(8);
                        }
                    }
                }
                break;
            case 3:
                // Runs each time the progress dialog is shown and starts the matching lookup for
                // the pending item.
                final AudioItem pi2 = this.pendingItem;
                // With no pending item the dialog is dismissed through a posted runnable, so the
                // removal runs after this prepare call returns.
                if (pi2 == null) {
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio261491.this.removeDialog(3);
                            }
                        });
                    }

                    return;
                }

                // A live stream whose URI equals lastBadHtml skips the network lookup and shows
                // the info dialog with empty status at once.
                if (pi2.type.isLiveStream()) {
                    if (this.isNewHtml(pi2.uri)) {
                        // The pending item is kept while the status task runs, so a save in the
                        // meantime can resume it.
                        this.pendingItem = pi2;
                        StreamInfoTask2.Listener scb = new StreamInfoTask2.Listener() {
                            @Override
                            public void onStreamStatus(StreamStatus status) {
                                Radio261491.this.showTrackInfo(pi2, status);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(scb);
                        this.currentTask = task;
                        task.execute(new String[]{pi2.uri});
                    } else {
                        this.showTrackInfo(pi2, StreamStatus.empty());
                    }
                } else {
                    this.pendingItem = pi2;
                    // Non-stream lookups all report through this listener, which posts the dialog
                    // update to the main thread.
                    TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                            Radio261491.this.currentTask = null;
                            Radio261491.this.pendingItem = null;
                            if (Radio261491.this.handler != null) {
                                Radio261491.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio261491.this.removeDialog(3);
                                        // An empty title from the lookup falls back to the item's
                                        // own title.
                                        Radio261491.this.trackInfoTitle = title.length() > 0 ? title : pi2.title;
                                        Radio261491.this.trackInfoArtist = artist;
                                        Radio261491.this.trackInfoAlbum = album;
                                        Radio261491.this.trackInfoYear = year;
                                        Radio261491.this.trackInfoShoutcast = "";
                                        Radio261491.this.trackInfoDescription = pi2.description;
                                        Radio261491.this.trackInfoScrollY = 0;
                                        Radio261491.this.showingTrackInfo = true;
                                        Radio261491.this.showDialog(2);
                                    }
                                });
                            }

                        }
                    };
                    if (pi2.isAsset()) {
                        AssetInfoTask ti = new AssetInfoTask(cb);
                        this.currentTask = ti;

                        try {
                            String f = pi2.uri;
                            // Asset path: the playlist folder plus "/" plus the item URI, for
                            // example folder "music" and "a.mp3" give "music/a.mp3"; a null or
                            // empty folder leaves the URI as is.
                            String folder = (this.playlist != null) ? this.playlist.folder : null;
                            String fullPath = f;
                            if ((folder != null) && !"".equals(folder)) {
                                fullPath = folder + "/" + f;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(fullPath);
                            ti.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioException) {
                            // When the asset cannot be opened the lookup is abandoned and the
                            // progress dialog is removed.
                            ioException.printStackTrace();
                            this.currentTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio261491.this.removeDialog(3);
                                    }
                                });
                            }

                            return;
                        }
                    } else {
                        // Other items are read from their URI by StreamInfoTask.
                        StreamInfoTask task2 = new StreamInfoTask(cb);
                        this.currentTask = task2;
                        task2.execute(new String[]{pi2.uri});
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the action codes from applyRingtoneWithPermission. A grant result of 0
        // means granted, and the stored position goes to setAsRingtone with the type mapped as
        // before (3 becomes 4).
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setAsRingtone(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setAsRingtone(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    this.setAsRingtone(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending values are cleared for every result, granted or not.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: EXPANDED re-runs the expansion, SAVED reloads the saved
        // list with the one-day limit, and other statuses change nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus plStatus = Radio261491_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup is running, and its presence is what
        // onCreate checks.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The current scroll is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate reads 0.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onClick(View target) {
        if (target != null) {
            int id = target.getId();
            if (id == R.id.play) {
                // Play hands the screen's playlist to the service and plays its current index;
                // with no playlist the index sent is 0.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // If the service plays this playlist, previous and next go to the service;
                // otherwise only the playlist's cursor moves locally and the list is redrawn, with
                // no playback.
                if (this.isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the mode getPlaylistMode reports,
                // and shows a toast naming the new state.
                Playlist.ShuffleMode newShuffleMode = this.getPlaylistMode();
                if (newShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    this.setPlaylistMode(newShuffleMode, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.setPlaylistMode(newShuffleMode, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle starts from the playlist's current mode, or from OFF when none is known.
                Playlist.RepeatMode newRepeatMode = ((this.playlist != null) && (this.playlist.repeatMode != null)) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (newRepeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        this.setRepeatMode(newRepeatMode, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        this.setRepeatMode(newRepeatMode, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        this.setRepeatMode(newRepeatMode, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @Override
    protected void onToolbarSwatchReady(int baseColor, int swatchColor) {
        // A base colour of -1 means none was given; otherwise it becomes the controls bar
        // background before the swatch colour is applied to the icons and text.
        if (baseColor != -1) {
            this.toolbarSwatchColor = baseColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyThemeColors(swatchColor);
    }

    private void applyThemeColors(int baseColor) {
        // With -1, the primary colour is the text colour of the toolbar theme; if that attribute
        // does not resolve, primaryColor keeps its earlier value.
        if (baseColor == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                this.primaryColor = baseColor;
            }
        } else {
            this.primaryColor = baseColor;
        }

        // The accent starts as the primary colour and is replaced by the theme's accent when the
        // toolbar theme resolves.
        this.accentColor = this.primaryColor;
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), this.primaryColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            // SRC_IN tints each control icon fully with the primary colour, keeping only the
            // icon's shape.
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTitle = (TextView) this.findViewById(R.id.track_title);
        if (timeTitle != null) {
            timeTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView stop = (ImageView) this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private boolean isNewHtml(String html) {
        // True only for a non-null URI different from lastBadHtml; for example, with lastBadHtml
        // equal to a stream's URI, that stream is not queried again.
        return (html != null) && !html.equals(this.lastBadHtml);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 there is no runtime write settings permission, so it counts as held.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        // Stores the action and position, then asks through a confirm dialog; OK opens the system
        // write settings screen for this package with request code 50, and the result comes back
        // in onActivityResult.
        this.pendingRequestCode = ringtoneType;
        this.pendingRingtoneType = position;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio261491.this.pendingRequestCode = -1;
                        Radio261491.this.pendingRingtoneType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        Radio261491.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio261491.this.pendingRequestCode = -1;
                        Radio261491.this.pendingRingtoneType = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio261491.this.pendingRequestCode = -1;
                Radio261491.this.pendingRingtoneType = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void updatePlayPauseButtons(boolean isPlayingPlaylist) {
        boolean showPause = isPlayingPlaylist;

        // A true argument is checked again against isPlayingPlaylist. For example, true while the
        // service plays another playlist still shows play and hides pause.
        if (isPlayingPlaylist) {
            showPause = this.isPlayingPlaylist();
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    private void setAsRingtone(int position, int type) {
        // Storage must be in the "mounted" state; otherwise a toast names the sound type that
        // could not be set.
        if (isExternalStorageMounted()) {
            AudioItem playlistItem = null;
            String toastMessage;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    playlistItem = this.playlist.getItem(position);
                }

                if (playlistItem != null) {
                    // Live streams cannot become sounds and are refused with a message naming the
                    // type.
                    if (playlistItem.type.isLiveStream()) {
                        toastMessage = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)});
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    } else if (this.isPhoneCapable() || type != 1) {
                        // The work is done by SetRingtoneService, which receives the item, the
                        // playlist folder and the type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)});
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }

    }

    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            isMounted = true;
        }

        return isMounted;
    }

    private boolean isPhoneCapable() {
        boolean isPhoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // Phone type 0 means no telephony radio; when the manager is unavailable the device is
        // assumed capable.
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == 0)) {
            isPhoneCapable = false;
        }

        return isPhoneCapable;
    }

    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text survives until it can
        // be shown or saved.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            // The index is set on the playlist first so the adapter and the service see the same
            // current track.
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        // Playback starts only when the adapter has an item at that index and the service is
        // known.
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new now playing
            // text.
            this.trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and the connection
            // callback refreshes the UI; otherwise the UI is refreshed now.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioServiceConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    private String getRingtoneTypeName(int type) {
        int stringId = 0;
        // Only 1, 2 and 4 name a type; 3 and any other value throw IllegalArgumentException, which
        // is why callers turn action 3 into type 4.
        switch (type) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            case 4:
                stringId = R.string.alarm_sound;
        }

        return this.getString(stringId);
    }

    private static String getEventName() {
        // Gives "radio_event".
        String prefix = "Radio".toLowerCase();
        return prefix + "_event";
    }

    private SharedPreferences getAppPreferences() {
        // Shuffle and repeat preferences live in this private shared preferences file.
        return this.getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
    }

    /**
     * The playlist's or the service's mode is used, and SEQUENTIAL when none is known.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            // The first call creates the adapter with this activity as click, context menu and
            // host listener; later calls only swap in the current playlist.
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter cplAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio261491);
                this.recyclerView.setAdapter(cplAdapter);
            } else {
                PlaylistAdapter cplAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (cplAdapter != null) {
                    cplAdapter.setPlaylist(this.playlist);
                }
            }

            // The scroll position saved at the last pause is restored after each refresh.
            this.restoreListPosition();
            if ((this.playlist != null) && (this.audioService != null)) {
                if (this.autoPlayTrack >= 0) {
                    Playlist ap = this.audioService.getPlaylist();
                    boolean isSamePlaylist = this.playlist.isSameAs(ap);
                    // Auto-play runs when the service is stopped, or when it is paused on some
                    // other playlist. The auto-play request is cleared either way.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    Playlist ap = this.audioService.getPlaylist();
                    boolean isSamePlaylist = this.playlist.isSameAs(ap);
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }
        }

    }

    private void expandPlaylist() {
        // Expansion sends the track resource array ids to the playlist manager, which fills the
        // playlist built here and saves it afterwards; PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status hides the refresh progress again.
        Intent plm = new Intent("com.teldalio.musicradio.Radio261491.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio261491_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Radio261491/radio_playlist_21";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = this.getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = this.getClass().getName();
        Playlist plb = pb.build();
        // The empty playlist carrying name, modes and owner is stored in the manager before the
        // service starts, so it is there to be filled.
        Radio261491_PlaylistManager.setLoadedPlaylist(plb);
        plm.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261491_track_files);
        plm.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261491_track_titles);
        plm.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261491_track_descriptions);
        plm.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261491_track_types);
        plm.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261491_playlist.json");
        plm.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(plm);
        this.showRefreshAction();
    }

    private void savePlaylist() {
        Intent plm = new Intent("com.teldalio.musicradio.Radio261491.PlaylistManager.action.SAVE", (Uri) null, this, Radio261491_PlaylistManager.class);
        plm.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261491_playlist.json");
        // The playlist is placed with the manager before the save request starts, so the service
        // has it to write.
        Radio261491_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(plm);
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            // Collapsing the refresh action ends its progress display, and the pending request
            // flag is cleared either way.
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    private void showRefreshAction() {
        boolean startLater = true;
        // With no menu item yet, the request is remembered and onCreateOptionsMenu applies it
        // later.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        }

        this.startProgressWhenReady = startLater;
    }

    private void updatePlaybackUi() {
        // Acts only while the service plays this playlist.
        if ((this.audioService != null) && this.isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                // The title is read from the service only when the title view has not been looked
                // up yet, as after playTrack or onStop.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                // While playing, progressUpdater is started one second later and then keeps itself
                // going.
                if (this.audioService.isPlaying() && (this.timeCurrentView != null)) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            // The play/pause buttons follow the service's playing state.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    private void restoreListPosition() {
        // Activity-private preferences hold the list position; with nothing saved the list scrolls
        // to 0.
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }

    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playlist's playback state name and current index are saved along with
                    // the scroll position.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Radio261491_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding here and rebinding in onStart keeps the service bound only while the screen is
        // visible.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again on the next start, and any refresh
        // progress is hidden.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    private boolean isPlayingPlaylist() {
        // True only when the service's playlist is the same list as the screen's.
        boolean result = false;
        if (this.audioService != null) {
            if (this.playlist != null) {
                Playlist audioPlaylist = this.audioService.getPlaylist();
                result = this.playlist.isSameAs(audioPlaylist);
            }
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // Binding starts only if no binding exists or is pending; the intent carries the START
        // action and player type 3.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, 1);
        }

        // The audio receiver listens for state, now playing text, position, track change and error
        // broadcasts.
        if (this.audioServiceReceiver == null) {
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

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Catches the UI up with a service that is already bound.
        this.updatePlaybackUi();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio261491_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
     * Receives the playlist manager's results; loaded and expanded playlists replace the screen's
     * list and are passed on to the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service exists and either holds no
                // playlist or holds the same list as the screen.
                boolean isSamePlaylist = !(Radio261491.this.audioService == null || Radio261491.this.audioService.getPlaylist() != null && !Radio261491.this.audioService.getPlaylist().isSameAs(Radio261491.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the playlist is replaced, so the new list keeps
                // the previous list's mode; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = Radio261491.this.getPlaylistMode();
                Playlist newPlaylist = Radio261491_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio261491.this.playlist = newPlaylist;
                    Radio261491.this.playlist.repeatMode = repeatMode;
                    Radio261491.this.playlist.shuffleMode = shuffleMode;
                    // The service is synced, the list redrawn and the loaded list saved back.
                    Radio261491.this.syncServicePlaylist(Radio261491.this.playlist);
                    Radio261491.this.refreshPlaylistView();
                    Radio261491.this.savePlaylist();
                    if (isSamePlaylist) {
                        Radio261491.this.audioService.setPlaylist(Radio261491.this.playlist);
                        Radio261491.this.audioService.playerType = 3;
                    }

                    Radio261491.this.updatePlaybackUi();
                    // A service paused on this list makes the time blink.
                    if ((Radio261491.this.audioService != null) && Radio261491.this.isPlayingPlaylist() && Radio261491.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio261491.this.startBlinking();
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is built fresh from the resources.
                Radio261491.this.expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except for the save, which the manager does after
                // expanding, and the refresh progress is hidden at the end.
                boolean isSamePlaylist = !(Radio261491.this.audioService == null || Radio261491.this.audioService.getPlaylist() != null && !Radio261491.this.audioService.getPlaylist().isSameAs(Radio261491.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio261491.this.getPlaylistMode();
                Playlist newPlaylist = Radio261491_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Radio261491.this.playlist = newPlaylist;
                    Radio261491.this.playlist.repeatMode = repeatMode;
                    Radio261491.this.playlist.shuffleMode = shuffleMode;
                    Radio261491.this.syncServicePlaylist(Radio261491.this.playlist);
                    Radio261491.this.refreshPlaylistView();
                    if (isSamePlaylist) {
                        Radio261491.this.audioService.setPlaylist(Radio261491.this.playlist);
                        Radio261491.this.audioService.playerType = 3;
                    }
                }

                Radio261491.this.hideRefreshAction();
            } else if (!"com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.teldalio.musicradio.Radio261491.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed by enum name; only ERROR_EXPANDING has an effect,
                // hiding the refresh progress.
                String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus) {
                        case ERROR_EXPANDING:
                            Radio261491.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's playlist.
            if (Radio261491.this.isPlayingPlaylist()) {
                if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                    intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                    // The state is parsed by name from the STATE extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, the pause button and a progress of zero,
                        // and stops any blinking.
                        case Preparing:
                            if (Radio261491.this.audioService != null) {
                                Radio261491.this.setTrackTitle(Radio261491.this.audioService.getNowPlayingText());
                            }

                            Radio261491.this.updatePlayPauseButtons(true);
                            Radio261491.this.stopBlinking();
                            if (Radio261491.this.seekBar != null) {
                                Radio261491.this.seekBar.setProgress(0);
                            }

                            Radio261491.this.setTimeText("0:00");
                            break;
                        case Playing:
                            Radio261491.this.updatePlaybackUi();
                            Radio261491.this.updatePlayPauseButtons(true);
                            Radio261491.this.stopBlinking();
                            break;
                        // Paused shows the play button and blinks the time.
                        case Paused:
                            Radio261491.this.updatePlayPauseButtons(false);
                            Radio261491.this.startBlinking();
                            break;
                        case Stopped:
                            Radio261491.this.resetProgress();
                            Radio261491.this.updatePlayPauseButtons(false);
                            Radio261491.this.stopBlinking();
                            // On stop the title is blanked unless it already shows the no_track
                            // text.
                            if ((Radio261491.this.statusText != null) && !Radio261491.this.statusText.equals(Radio261491.this.getString(R.string.no_track))) {
                                Radio261491.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so their state indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = Radio261491.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio261491.this.seekBar != null) {
                        // The seek position extra, 0 when absent, goes to the bar when one exists
                        // and always to the time text.
                        int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                        Radio261491.this.seekBar.setProgress(position);
                        String timeStr = TimeFormatter.format(position);
                        Radio261491.this.setTimeText(timeStr);
                    } else {
                        int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                        String timeStr = TimeFormatter.format(position);
                        Radio261491.this.setTimeText(timeStr);
                    }
                } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; text arriving while stopped, when
                    // the title shows something other than no_track, is blanked.
                    if ((title != null) && (title.length() != 0)) {
                        if ((Radio261491.this.audioService != null) && (Radio261491.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio261491.this.statusText != null) && !Radio261491.this.statusText.equals(Radio261491.this.getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = Radio261491.this.getString(R.string.no_track);
                    }

                    Radio261491.this.setTrackTitle(title);
                } else if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)
                        && "com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title when one is given.
                    String msg = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        Radio261491.this.setTrackTitle(msg);
                    }
                }

            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Activity whose playlist and services the task reads from its background thread.
         */
        Radio261491 radio;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            Playlist currentPlaylist = this.radio.playlist;
            boolean changed = false;
            // Needs both a playlist and the cache service; otherwise it reports no change.
            if ((currentPlaylist != null) && (this.radio.audioCacheService != null)) {
                // Wi-Fi state is read once per run and decides whether queued items start
                // downloading.
                boolean isWifi = NetworkState.isWifi();
                if (this.radio.audioService != null) {
                    boolean isSamePlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is AudioItem.empty();
                    // each later use of isCurrentItem is paired with isSamePlaylist.
                    AudioItem currentItem = isSamePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.radio.playlist.size();

                    // The loop checks for cancellation before each item so onStop can cut a pass
                    // short.
                    for (int i = 0; (i < playlistSize) && !this.isCancelled(); ++i) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.radio.audioCacheService.isItemPresent(url)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(url);
                                // A flagged item keeps its flag only with its file on
                                // disk.
                                if (cacheItem.pinned) {
                                    if (!this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only on Wi-Fi, and only when
                                // downloadable and not live streams.
                                if (isWifi && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isSamePlaylist || !isCurrentItem)) {
                                    this.radio.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other state it is left
                            // unchanged.
                            if (isSamePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.radio.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.radio.audioCacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and no playing states
                    // are changed.
                    int playlistSize = this.radio.playlist.size();

                    for (int i = 0; (i < playlistSize) && !this.isCancelled(); ++i) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.radio.audioCacheService.isItemPresent(url)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (this.radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.radio.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (this.radio.cachedFileExists(cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService cacheService = this.radio.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!this.isCancelled() && result && (this.radio.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
