/*
 * Drives a radio track-list screen: it shows a playlist in a RecyclerView, binds to AudioService
 * to play, pause and step through it, and keeps the on-screen controls, title and elapsed time in
 * step with the service through local broadcasts. The playlist either comes straight from the
 * track resource arrays or, when Playlist.isExpandable says so, from Radio261579_PlaylistManager,
 * which loads or expands a JSON file and answers with broadcasts that replace the shared playlist
 * field. onStart binds the service and registers the receivers and onStop undoes both, so code
 * that needs the service first checks that audioService is non-null. Context-menu actions either
 * go through write-settings and storage permission requests before SetRingtoneService runs, or
 * hand downloads to AudioCacheService. A managed progress dialog runs a background task whose
 * result fills the track-info dialog.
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
 * Acts as its own click listener for the transport buttons. It is also the item-click and
 * context-menu listener that refreshTrackList passes to PlaylistAdapter, so list rows route back
 * into onItemClick and onCreateContextMenu with the row position.
 */
public class Radio261579 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean flagEnabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last swatch color from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;
    private String statusText;
    /**
     * Set when the player service connects and set to null only in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference, and its
     * onPostExecute ignores results once cancelled.
     */
    private Radio261579.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. It is captured in
     * onSaveInstanceState, restored in onCreate and reapplied by onPrepareDialog; each new dialog
     * from showTrackInfo starts it at 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what onPrepareDialog shows in dialog 2. fillTrackInfo writes them,
     * and they round-trip through the saved-instance bundle so the dialog can be rebuilt after
     * recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info progress dialog 3 is fetching. It is set before showDialog(3), read by
     * onPrepareDialog, cleared when results arrive or the fetch is cancelled, and saved as a
     * parcelable so a recreated screen treats track info as showing.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     * showTrackInfo clears it once results arrive, so a later cancel no longer touches a finished
     * task.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewHtml with a stream item's uri: when they are equal, onPrepareDialog skips
     * the status fetch and shows the dialog with empty status. It is saved under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must load
     * or expand; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available; onCreate
     * resets it to false and each consumer clears it after acting.
     */
    private boolean playFirstPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;
    /**
     * trackList and layoutManager are set up in onCreate; the scroll-position helpers go through
     * layoutManager.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view shows refresh progress; null while the menu is not built or when
     * refresh is not needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh action should show progress while the options menu does not exist
     * yet; onCreateOptionsMenu replays it through showRefreshAction.
     */
    private boolean progressRefreshPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Set just before dialog 2 is shown and cleared by its OK button or by cancel. onPrepareDialog
     * fills the dialog only while it is true, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It comes from resources in onCreate or from the playlist
     * manager's broadcasts, and it is handed to the service when playing.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheCallback;
    /**
     * The seek bar, time label, title and buttons are found on first use and cached; onStop clears
     * the seek bar and title so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station is chosen yet; onCreate replaces it with StationNames.getDefaultId, and
     * the share fallbacks pass it to StationNames.getName.
     */
    int themeColor = -1;
    /**
     * The pending sound request: the menu group code (1 ringtone, 2 notification, 3 alarm) and, in
     * the second field, the list position of the chosen track. -1 means nothing is pending, and
     * the permission callbacks reset both to -1 when they finish.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created on first use and reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Defaults that stay in place until applyThemeColors runs from onCreate or
     * onToolbarSwatchReady.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is set by the connection callback. serviceBinding marks a bind that is already
     * requested, so onStart does not bind twice while a connection is pending. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context-menu entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on; share is on by default and the sound entries are off.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blinking elapsed-time label; each blinker tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; the dialog
     * changes after an info fetch go through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when absent. It is
     * consumed once, by whichever of the service connection or refreshTrackList first finds both a
     * playlist and the service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs when a bind from onStart or playTrack completes. It caches the service, refreshes the
     * controls, resumes blinking if this playlist is paused, reconciles the service's playlist
     * with this screen's one, and then starts any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; later checks allow audioService to
            // still be null here.
            Radio261579.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio261579.this.serviceBound = true;
            // Runs before the playlist reconciliation below, so it reflects whether the service
            // already held this screen's playlist.
            Radio261579.this.updatePlaybackUi();
            if (Radio261579.this.audioService != null && Radio261579.this.isCurrentPlaylistPlaying()
                    && Radio261579.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio261579.this.startBlinking();
            }
            if (Radio261579.this.playlist != null && Radio261579.this.audioService != null) {
                Playlist newPlaylist = Radio261579.this.audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this screen's list. A
                // non-empty one is only adopted when isSameAs matches, so a playing object keeps its
                // current index and state.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (Radio261579.this.playlist.isSameAs(newPlaylist)) {
                        Radio261579.this.playlist = newPlaylist;
                        Radio261579.this.audioService.playerType = 3;
                        Radio261579.this.audioService.setAutoPlay(false);
                        PlaylistAdapter pla = (PlaylistAdapter) Radio261579.this.trackList.getAdapter();
                        if (pla != null) {
                            pla.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    Radio261579.this.audioService.setPlaylist(Radio261579.this.playlist);
                    Radio261579.this.audioService.playerType = 3;
                    Radio261579.this.audioService.setAutoPlay(false);
                }
                // A pending autoplay starts only when the service is stopped, or is paused on a
                // playlist other than this one. Example: with autoPlayTrack 2 and the service
                // playing this playlist, nothing starts, yet the request is still consumed and
                // playFirstPending is dropped.
                if (Radio261579.this.autoPlayTrack >= 0) {
                    if (Radio261579.this.audioService.isStopped() || (Radio261579.this.audioService.isPaused() && !Radio261579.this.playlist.isSameAs(Radio261579.this.audioService.getPlaylist()))) {
                        Radio261579.this.playTrack(Radio261579.this.autoPlayTrack);
                    }
                    Radio261579.this.autoPlayTrack = -1;
                    Radio261579.this.playFirstPending = false;
                    return;
                }
                // Unlike the same step in refreshTrackList, this path starts track 0 without
                // checking the service's current state.
                if (Radio261579.this.playFirstPending) {
                    Radio261579.this.playTrack(0);
                    Radio261579.this.playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value.
            Radio261579.this.serviceBound = false;
        }
    };
    /**
     * Cache service link: on connect it selects the cache files by name, and on disconnect it
     * clears the bound flag and the cache callback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio261579.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio261579.this.cacheBound = true;
            Radio261579.this.audioCacheService.changeCurrentFile("audio_cache.dat");
            Radio261579.this.audioCacheService.preloadFile("Radio261579_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio261579.this.cacheBound = false;
            Radio261579.this.cacheCallback = null;
        }
    };
    /**
     * Toggles the elapsed-time label between visible and invisible on each tick while playback is
     * paused; stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio261579.this.currentTimeView != null) {
                if (Radio261579.this.blinkVisible) {
                    Radio261579.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio261579.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio261579.this.blinkVisible = !Radio261579.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while playing. It reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop. The seek bar, when present, carries
     * the repost; otherwise the time label does.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio261579.this.audioService != null) {
                if (Radio261579.this.seekBar != null) {
                    int pos = Radio261579.this.audioService.getPosition();
                    // -1 means the service has no position, and the label then shows 0:00.
                    if (pos != -1) {
                        Radio261579.this.seekBar.setProgress(pos);
                        Radio261579.this.setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        Radio261579.this.seekBar.setProgress(pos);
                        Radio261579.this.setCurrentTime("0:00");
                    }
                    if (Radio261579.this.audioService.isPlaying()) {
                        Radio261579.this.seekBar.postDelayed(Radio261579.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int pos2 = Radio261579.this.audioService.getPosition();
                if (pos2 != -1) {
                    Radio261579.this.setCurrentTime(TimeFormatter.format(pos2));
                } else {
                    Radio261579.this.setCurrentTime("0:00");
                }
                if (Radio261579.this.audioService.isPlaying()) {
                    Radio261579.this.currentTimeView.postDelayed(Radio261579.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With a title, the tags go in parentheses: title Song,
     * artist A and year 1999 give Song (A, 1999), and album Alb with year 1999 but no artist give
     * Song (Alb, 1999). A shareable uri is appended after a space. Without a title the bare uri is
     * used, and with neither the text is empty. The result is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem aiItem) {
        String txt = "";
        if (aiItem != null) {
            String txt2 = aiItem.title;
            if (txt2 == null || txt2.length() <= 0) {
                String txt3 = aiItem.uri;
                if (txt3 != null && txt3.length() > 0) {
                    txt = aiItem.uri;
                }
            } else {
                String artist = aiItem.artist;
                String album = aiItem.album;
                String year = aiItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String attrs = aiItem.title + " (";
                    if (hasArtist) {
                        attrs = attrs + artist;
                        if (hasAlbum) {
                            attrs = attrs + ", " + album;
                        }
                        if (hasYear) {
                            attrs = attrs + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            attrs = attrs + year;
                        }
                    } else {
                        attrs = attrs + album;
                        if (hasYear) {
                            attrs = attrs + ", " + year;
                        }
                    }
                    txt2 = attrs + ")";
                }
                if (aiItem.hasShareableUri()) {
                    if (txt2.length() > 0) {
                        txt2 = txt2 + " ";
                    }
                    txt2 = txt2 + aiItem.uri;
                }
                txt = txt2;
            }
        }
        return getString(R.string.listening_to, new Object[]{txt});
    }

    /**
     * Second step of the sound flow. Without storage write permission it either explains and asks
     * through a dialog or asks at once, and the answer arrives in onRequestPermissionsResult under
     * requestCode. With permission already granted it maps the menu code to a sound type and calls
     * setAsSound directly. Despite its name, ringtoneType carries the list position of the chosen
     * track, because onContextItemSelected passes the menu item id.
     */
    private void requestStorageForSound(int requestCode, int ringtoneType) {
        this.permissionRequestCode = requestCode;
        this.permissionRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        // which is the DialogInterface button code: -1 for the positive (OK)
                        // button and -2 for the negative (Cancel) one.
                        switch (which) {
                            case -2:
                                Radio261579.this.permissionRequestCode = -1;
                                Radio261579.this.permissionRingtoneType = -1;
                                return;
                            case -1:
                                // Reads the request code from the field, because the dialog
                                // answers after this method has returned.
                                ActivityCompat.requestPermissions(Radio261579.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio261579.this.permissionRequestCode);
                                return;
                            default:
                                Radio261579.this.permissionRequestCode = -1;
                                Radio261579.this.permissionRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        Radio261579.this.permissionRequestCode = -1;
                        Radio261579.this.permissionRingtoneType = -1;
                    }
                });
                return;
            } else {
                // No rationale is needed, so the system prompt is shown at once.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        } else {
            // Request codes map to sound types as soundTypeName reads them: 1 (ringtone) to 1, 2
            // (notification) to 2, and 3 (alarm) to 4.
            switch (requestCode) {
                case 1:
                    setAsSound(ringtoneType, 1);
                    break;
                case 2:
                    setAsSound(ringtoneType, 2);
                    break;
                case 3:
                    setAsSound(ringtoneType, 4);
                    break;
            }
            // Reached only when permission was already granted; the flow ends here, so the pending
            // request is cleared.
            this.permissionRequestCode = -1;
            this.permissionRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * it may have; onCreate passes 0 when restoring track info and a day otherwise. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand
     * the playlist instead.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261579.PlaylistManager.action.LOAD", null, this, Radio261579_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261579_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called by the fetch listeners with the result. Clearing pendingTask first means a later
     * cancel of the progress dialog no longer acts on the finished fetch. The posted runnable
     * swaps the dialogs in order: progress dialog 3 is removed, the fields are filled, and
     * showingTrackInfo is set before showDialog(2), because onPrepareDialog fills dialog 2 only
     * while that flag is true.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio261579.this.removeDialog(3);
                    Radio261579.this.fillTrackInfo(item, status);
                    Radio261579.this.trackInfoScrollY = 0;
                    Radio261579.this.showingTrackInfo = true;
                    Radio261579.this.showDialog(2);
                    Radio261579.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both this screen's playlist and the service's, which can be separate
     * objects, then stores it under PLAYLIST_MODE with a synchronous commit. A null or empty
     * message skips the toast, as in the options menu calls.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getSharedPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service receives it through setRepeatMode, the local playlist
     * gets it directly, and the choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads. Artist, album and year are the item's tags, if
     * any.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus status) {
        String shoutcast;
        // Compared by reference, so only the object that StreamStatus.empty() returns counts as no
        // status.
        if (status != null && status != StreamStatus.empty()) {
            String lineSep = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, a blank line, then the
            // song: for example Station, an empty line, then Song.
            this.trackInfoTitle = status.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + status.getSongTitle() : item.title;
            // Five lines: online state, current and unique listeners, peak listeners, maximum
            // listeners, bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSep)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners))).append(lineSep)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners))).append(lineSep)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = item.artist;
        this.trackInfoAlbum = item.album;
        this.trackInfoYear = item.year;
        this.trackInfoDescription = item.description;
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button code; dismissing
     * the dialog by back or by touching outside reaches onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onButton, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onButton)
                .setNegativeButton(android.R.string.cancel, onButton).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Despite the parameter name, callers pass whether the service is playing. Pause shows only
     * when that is true and the service holds this screen's playlist; otherwise play shows. Both
     * buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean fromBroadcast) {
        boolean currentlyPlaying = false;
        if (fromBroadcast && isCurrentPlaylistPlaying()) {
            currentlyPlaying = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (currentlyPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (currentlyPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service reports. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for null; otherwise true unless the text equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * First step of the sound flow on devices where writing system settings needs approval. OK
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues from there; Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        this.permissionRequestCode = requestCode;
        this.permissionRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface d, int which) {
                switch (which) {
                    case -2:
                        Radio261579.this.permissionRequestCode = -1;
                        Radio261579.this.permissionRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        Radio261579.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio261579.this.permissionRequestCode = -1;
                        Radio261579.this.permissionRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface d) {
                Radio261579.this.permissionRequestCode = -1;
                Radio261579.this.permissionRingtoneType = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the bound service. When the service holds another object that isSameAs
     * the new one, the now-playing position is carried over: the service's index if its item
     * equals the current item, otherwise a search by item and then by uri. Example: current item
     * at uri u, which sits at row 4 of the new list, gives index 4. The index is applied only if
     * valid. If the service's list is unrelated, the service keeps it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers have already stored newPlaylist in this.playlist, so matches compares
                // the service's list with the new one.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1, or an index whose item differs from the service's current
                    // item, is not trusted; with no current item the index stays -1 and nothing is
                    // set.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached whenever the service had a playlist that was not unrelated, so the new
                // list starts with the service's playback state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 asks for the text color of the toolbar theme; any other value is used as given. The
     * accent color falls back to the text color when the toolbar theme can't be resolved. Play,
     * pause and stop icons are tinted with SRC_IN, so only their shapes take the color.
     */
    private void applyThemeColors(int actionBarTextColor) {
        if (actionBarTextColor == -1) {
            int actionBarStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (actionBarStyleId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, actionBarStyleId));
            }
        } else {
            this.textColor = actionBarTextColor;
        }
        this.accentColor = this.textColor;
        int actionBarStyleId2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (actionBarStyleId2 != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, actionBarStyleId2), this.textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and telephony when the type is 1 (ringtone); each failure shows a long toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * RINGTONE_SET or ERROR.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                // An out-of-range position is treated like a missing item.
                AudioItem track = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{soundTypeName(ringtoneType)}), 1).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{soundTypeName(ringtoneType)}), 1).show();
    }

    /**
     * The label is found on first use and cached; onStop does not clear it.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Makes idx current in this screen's playlist, hands the playlist to the service and sends the
     * play action with TRACK_INDEX. Clearing trackTitleView makes updatePlaybackUi fetch the
     * now-playing text again. When not bound yet, it binds with the same intent and the connection
     * callback refreshes the UI.
     */
    private void playTrack(int idx) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(idx);
        }
        AudioItem trackItem = null;
        // The item comes from the adapter, so with no adapter, or no service, nothing plays.
        PlaylistAdapter pla = (PlaylistAdapter) this.trackList.getAdapter();
        if (pla != null) {
            trackItem = (AudioItem) pla.getItem(idx);
        }
        if (trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", idx);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText keeps the last shown title for saving and for the no_track checks in the
     * receiver.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Valid types are 1, 2 and 4; anything else throws IllegalArgumentException, which is why
     * callers map menu codes before calling setAsSound.
     */
    private String soundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed at OFF; the playlist manager receiver applies it to each loaded or expanded playlist,
     * so a stored repeat mode is not reapplied there.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Starts an expansion. A playlist built with no tracks added, carrying the name, source,
     * current shuffle mode, repeat OFF and this class as owner, becomes the manager's current
     * playlist. The EXPAND intent names the four track resource arrays and the JSON file, and asks
     * for a save afterwards. The refresh action shows progress until PLAYLIST_EXPANDED, or an
     * ERROR with ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261579.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261579_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261579/radio_playlist_51";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio261579_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261579_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261579_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261579_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261579_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261579_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Builds the adapter on the first call, with this screen as all three listeners, and
     * afterwards only swaps its playlist. It scrolls back to the saved row, then consumes a
     * pending autoplay or play-first request once both a playlist and the service exist; either
     * starts only when the service is stopped, or paused on another playlist.
     */
    private void refreshTrackList() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio261579));
            } else {
                PlaylistAdapter pla = (PlaylistAdapter) this.trackList.getAdapter();
                if (pla != null) {
                    pla.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.playFirstPending) {
                    // No pending request, and playFirstPending is already false.
                    return;
                } else {
                    boolean isCurrentPlaylist2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist2)) {
                        playTrack(0);
                    }
                }
                this.playFirstPending = false;
            }
        }
    }

    private SharedPreferences getSharedPrefs() {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
    }

    /**
     * Precedence: this screen's playlist, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads listIndex from this activity's private preferences, 0 when never saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service's playlist isSameAs this screen's one, whether it is playing, paused
     * or stopped; the broadcast receiver and UI updates use it to ignore other playlists.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * From API 23, writing system settings needs the user's approval; earlier versions treat it as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A missing TelephonyManager counts as telephony. Phone type 0 (PHONE_TYPE_NONE) means no
     * voice radio, and setAsSound then refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED, the state for storage that can be read and written.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Before the options menu exists the request is remembered, and onCreateOptionsMenu replays
     * it.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressRefreshPending = false;
            return;
        }
        this.progressRefreshPending = true;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRefreshPending = false;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Acts only when the service holds this screen's playlist. The title is fetched only while
     * trackTitleView is unset, which is why playTrack and onStop clear that view. While playing it
     * starts the one-second progress loop.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isCurrentPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                if (pos != -1) {
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    setCurrentTime("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist to the manager, then asks it to write the JSON file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261579.PlaylistManager.action.SAVE", null, this, Radio261579_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261579_playlist.json");
        Radio261579_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id and its action as its group id: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. The ringtone entry also needs
     * telephony. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261579_activity_title);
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
        // Reads the parent class names from a resource array.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen. The grant is read back from canWriteSettings rather
        // than from resultCode; if granted and a request is still pending, the flow moves on to
        // the storage permission, otherwise the request is dropped.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                this.permissionRequestCode = -1;
                this.permissionRingtoneType = -1;
            } else if (!(this.permissionRequestCode == -1 || this.permissionRingtoneType == -1)) {
                requestStorageForSound(this.permissionRequestCode, this.permissionRingtoneType);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play sends this screen's playlist and current index (0 without a
     * playlist) to the service. Prev and next go through the service only when it holds this
     * playlist; otherwise they move the local cursor and redraw the rows. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.trackList.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the next mode is ONE_TRACK.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches by group id, with the row position as item id; id -1 and unknown groups go to the
     * superclass. Groups 1 to 3 start the sound flow, 4 shares, 6 fetches track info, 11 and 12
     * download (11 then plays), 13 cancels a download, 14 and 15 play, 16 and 17 pause or stop the
     * current track, 18 resets saved progress and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // The item id, which is the row position, becomes the second argument of
                        // the permission helpers; write settings are asked for first when not yet
                        // granted.
                        requestStorageForSound(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageForSound(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track3 = this.playlist.getItem(id);
                        if (track3 != null) {
                            String title = describeItem(track3);
                            if (title.length() == 0) {
                                // Falls back to naming the station when the description is empty.
                                title = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.themeColor)});
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem track2 = this.playlist.getItem(id);
                    if (track2 != null) {
                        // Stored before showDialog(3), because onPrepareDialog reads it to start
                        // the fetch.
                        this.pendingTrackItem = track2;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // The play PendingIntent and the nested load PendingIntent each take a
                        // fresh request code, so the system does not hand back an earlier
                        // PendingIntent made with the same code.
                        int playRequestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title2 = track.title;
                        Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261579_PlaylistManager.getActionPrefix());
                        if (!(title2 == null || title2.isEmpty())) {
                            playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title2);
                        }
                        // A PendingIntent that loads the saved playlist file travels inside the
                        // play intent.
                        Intent loadIntent = Radio261579_PlaylistManager.buildLoadIntent(this, "Radio261579_playlist.json");
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service downloads the item directly. Otherwise a
                            // DOWNLOAD intent starts the service with the autoplay intent
                            // attached.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(track.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem track4 = this.playlist.getItem(id);
                    if (track4 != null && track4.isDownloadable() && !track4.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(track4.uri);
                        } else {
                            Intent downloadIntent2 = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent2.putExtra("com.teldalio.musicradio.extra.FROM_URI", track4.uri);
                            downloadIntent2.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                            startService(downloadIntent2);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track5 = this.playlist.getItem(id);
                    if (track5 != null) {
                        this.audioCacheService.cancelDownload(track5.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the current track of the playlist the service holds.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // For the playing track, playback stops first. In either branch the cache service's
            // saved progress for the uri goes to 0, and the rows redraw only if something was
            // reset.
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean reset = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(id), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(id), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem track6 = this.playlist.getItem(id);
                    if (track6 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(track6.uri);
                        } else {
                            Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", track6.uri);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoreShowTrackInfo;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio261579_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // Setting the inflated id to -1, View.NO_ID, leaves the inflated root with the id its
            // layout gives it.
            viewStub.setInflatedId(-1);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that item changes don't alter the size of the list
        // view itself.
        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = StationNames.getDefaultId(this);
        }
        // The keys must match onSaveInstanceState. A restored pending info item counts as showing
        // track info, which makes the playlist load below ask for a maximum age of 0.
        if (savedInstanceState != null) {
            restoreShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoreShowTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoreShowTrackInfo = true;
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
                setTrackTitle(this.statusText);
            }
            this.progressRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreShowTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher did not ask for a track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // While the manager is idle, the playlist is requested from it in the expandable case or
        // built from the resources at once. While it is already loading or expanding, its pending
        // broadcast will deliver the playlist, so only the flags are set on a fresh start, and a
        // running expansion shows progress.
        if (!Radio261579_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261579_track_types, R.array.Radio261579_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // A cached playlist up to a day old is reused unless track info is being restored
                requestPlaylistLoad(!this.showingTrackInfo && !restoreShowTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261579/radio_playlist_51";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio261579_track_files, R.array.Radio261579_track_titles, R.array.Radio261579_track_descriptions, R.array.Radio261579_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                boolean isPlaylistExpandable = Playlist.isExpandable(this, R.array.Radio261579_track_types, R.array.Radio261579_track_files);
                this.playlistExpandable = isPlaylistExpandable;
                this.refreshNeeded = isPlaylistExpandable;
            }
            if (Radio261579_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // displayRotation records the screen rotation at creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 inflates the track-info layout and keeps it in trackInfoView for onPrepareDialog;
     * OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog:
     * cancelling it aborts the fetch and removes the dialog, so a later request builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface d, int which) {
                                Radio261579.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface d) {
                                Radio261579.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        if (Radio261579.this.pendingTask != null) {
                            Radio261579.this.pendingTask.cancel(true);
                            Radio261579.this.pendingTask = null;
                            Radio261579.this.pendingTrackItem = null;
                            Radio261579.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Share is removed unless enabled. refreshMenuItem is kept only when refresh is needed, and a
     * progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            // Kept so that showRefreshAction and hideRefreshAction can expand and collapse it
            // later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRefreshPending) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so its listener does not show a dialog on a destroyed screen, then
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position first, so refreshTrackList can return to it once the
     * expanded list arrives. Share prefers the service's now-playing text, skipping the no_track
     * placeholder, plus a shareable uri; failing that, it describes the current item, and last it
     * names the station. The shuffle choices return false so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.share:
                String title = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String radioTitle = this.audioService.getNowPlayingText();
                    if (radioTitle != null && radioTitle.length() > 0 && !radioTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, new Object[]{radioTitle});
                    }
                    AudioItem aiTrack = this.audioService.getCurrentItem();
                    if (aiTrack != null && aiTrack.hasShareableUri()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + aiTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    title = describeItem(this.playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.themeColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", title);
                startActivity(intent);
                break;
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
                    break;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2: each section's heading, divider line and text are shown together when the
        // field is non-empty and hidden together otherwise. The saved scroll offset is restored
        // with a posted scrollTo, after the layout has run, and only in the branch that fills the
        // description.
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View header = this.trackInfoView.findViewById(R.id.artist_heading);
                View line2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                View header2 = this.trackInfoView.findViewById(R.id.album_heading);
                View line3 = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (header2 != null) {
                        header2.setVisibility(View.VISIBLE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header2 != null) {
                        header2.setVisibility(View.GONE);
                    }
                    if (line3 != null) {
                        line3.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                View header3 = this.trackInfoView.findViewById(R.id.year_heading);
                View line4 = this.trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (header3 != null) {
                        header3.setVisibility(View.VISIBLE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header3 != null) {
                        header3.setVisibility(View.GONE);
                    }
                    if (line4 != null) {
                        line4.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                View header4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View line5 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (header4 != null) {
                        header4.setVisibility(View.VISIBLE);
                    }
                    if (line5 != null) {
                        line5.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header4 != null) {
                        header4.setVisibility(View.GONE);
                    }
                    if (line5 != null) {
                        line5.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                View header5 = this.trackInfoView.findViewById(R.id.description_heading);
                View line6 = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (header5 != null) {
                        header5.setVisibility(View.VISIBLE);
                    }
                    if (line6 != null) {
                        line6.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, Radio261579.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (header5 != null) {
                        header5.setVisibility(View.GONE);
                    }
                    if (line6 != null) {
                        line6.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (dialogId == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. Live streams get a stream status
            // unless their uri equals lastBadHtml, assets are read through an asset file
            // descriptor, and other items go through StreamInfoTask on their uri. Each route ends
            // in showTrackInfo.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        StreamInfoTask2 streamTask = new StreamInfoTask2(new StreamInfoTask2.Listener() {
                            @Override
                            public final void onStreamStatus(StreamStatus status) {
                                Radio261579.this.showTrackInfo(trackItem, status);
                            }
                        });
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, StreamStatus.empty());
                    return;
                }
                this.pendingTrackItem = trackItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(String title, String album, String artist, String year) {
                        // A copy carries the tags, so the playlist item keeps its own title.
                        AudioItem tags = new AudioItem();
                        tags.title = title != null && title.length() > 0 ? title : trackItem.title;
                        tags.album = album;
                        tags.artist = artist;
                        tags.year = year;
                        tags.description = trackItem.description;
                        Radio261579.this.showTrackInfo(tags, null);
                    }
                };
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.pendingTask = assetTask;
                    try {
                        String assetPath = trackItem.uri;
                        String folderPath = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is prefixed with the playlist folder when one is set:
                        // folder audio and uri one.mp3 give audio/one.mp3.
                        String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + assetPath : assetPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio261579.this.removeDialog(3);
                                    Radio261579.this.fillTrackInfo(trackItem, StreamStatus.empty());
                                    Radio261579.this.trackInfoScrollY = 0;
                                    Radio261579.this.showingTrackInfo = true;
                                    Radio261579.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                this.pendingTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }
            // No pending item: the progress dialog is removed on the next message, after
            // showDialog has finished.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio261579.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A first grant result of 0 is PERMISSION_GRANTED. Codes 1 to 3 map to sound types 1, 2 and 4
     * for the stored position. The pending request is cleared for every code, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.permissionRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.permissionRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.permissionRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionRingtoneType = -1;
    }

    /**
     * Only expandable playlists check the manager again: a status of EXPANDED starts a fresh
     * expansion, and SAVED reloads the file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus refreshStatus = Radio261579_PlaylistManager.readStatus(this);
            if (refreshStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (refreshStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // Marks a restart for a configuration change; onPause clears it.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. The scroll offset is read from the live dialog only
     * while it is showing; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressRefreshPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service unless it is bound or a bind is in flight, then registers the three local
     * receivers. onStop unregisters them and sets them to null, so each start registers them
     * afresh. The final UI update covers a service that is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.teldalio.musicradio.Radio261579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.teldalio.musicradio.Radio261579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.teldalio.musicradio.Radio261579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.teldalio.musicradio.Radio261579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.teldalio.musicradio.Radio261579.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is saving or expanding, cancels the cache task,
     * unbinds, unregisters all receivers and drops the cached views, so the next start looks them
     * up and fetches the title again. audioService itself stays set.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio261579_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int actionBarTextColor) {
        // -1 means no swatch and leaves the control bar's background unchanged; text colors are
        // reapplied either way.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(actionBarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
     * started.
     */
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
     * Receives the playlist manager's results. LOADED and EXPANDED replace this screen's playlist
     * with the manager's current one, reset repeat to OFF, keep the shuffle mode, sync the service
     * and redraw; LOADED also saves the file and resumes blinking if paused. NOT_LOADED falls back
     * to expanding, and an ERROR with ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.Radio261579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds one that isSameAs the old local list, and false when it holds another
                // list or no service is bound. Example: a service list of null gives !(false ||
                // false), which is true.
                boolean syncService = !(Radio261579.this.audioService == null || Radio261579.this.audioService.getPlaylist() != null
                        && !Radio261579.this.audioService.getPlaylist().isSameAs(Radio261579.this.playlist));
                // Both modes are read before the replacement, so the new list inherits the old
                // list's shuffle mode instead of keeping its own.
                Playlist.RepeatMode repeatMode = Radio261579.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio261579.this.getPlaylistMode();
                Playlist newPlaylist = Radio261579_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio261579.this.playlist = newPlaylist;
                    Radio261579.this.playlist.repeatMode = repeatMode;
                    Radio261579.this.playlist.shuffleMode = shuffleMode;
                    Radio261579.this.syncServicePlaylist(Radio261579.this.playlist);
                    Radio261579.this.refreshTrackList();
                    Radio261579.this.savePlaylistFile();
                    if (syncService) {
                        Radio261579.this.audioService.setPlaylist(Radio261579.this.playlist);
                        Radio261579.this.audioService.playerType = 3;
                    }
                    Radio261579.this.updatePlaybackUi();
                    if (Radio261579.this.audioService != null && Radio261579.this.isCurrentPlaylistPlaying()
                            && Radio261579.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio261579.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.teldalio.musicradio.Radio261579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                Radio261579.this.expandPlaylist();
                return;
            }
            if ("com.teldalio.musicradio.Radio261579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService2 = !(Radio261579.this.audioService == null || Radio261579.this.audioService.getPlaylist() != null
                        && !Radio261579.this.audioService.getPlaylist().isSameAs(Radio261579.this.playlist));
                Playlist.RepeatMode repeatMode2 = Radio261579.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Radio261579.this.getPlaylistMode();
                Playlist newPlaylist2 = Radio261579_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist2 != null) {
                    Radio261579.this.playlist = newPlaylist2;
                    Radio261579.this.playlist.repeatMode = repeatMode2;
                    Radio261579.this.playlist.shuffleMode = shuffleMode2;
                    Radio261579.this.syncServicePlaylist(Radio261579.this.playlist);
                    Radio261579.this.refreshTrackList();
                    if (syncService2) {
                        Radio261579.this.audioService.setPlaylist(Radio261579.this.playlist);
                        Radio261579.this.audioService.playerType = 3;
                    }
                }
                Radio261579.this.hideRefreshAction();
                return;
            }
            if (!"com.teldalio.musicradio.Radio261579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.teldalio.musicradio.Radio261579.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that isn't a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            Radio261579.this.hideRefreshAction();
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
     * Updates the controls from the service's broadcasts, but only while the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio261579.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio261579.this.audioService != null) {
                            Radio261579.this.setTrackTitle(Radio261579.this.audioService.getNowPlayingText());
                        }
                        Radio261579.this.updatePlayPauseButtons(true);
                        Radio261579.this.stopBlinking();
                        if (Radio261579.this.seekBar != null) {
                            Radio261579.this.seekBar.setProgress(0);
                        }
                        Radio261579.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Radio261579.this.resetProgress();
                        Radio261579.this.updatePlayPauseButtons(false);
                        Radio261579.this.stopBlinking();
                        // Clears the title on stop, unless it already shows the no_track text.
                        if (Radio261579.this.statusText != null
                                && !Radio261579.this.statusText.equals(Radio261579.this.getString(R.string.no_track))) {
                            Radio261579.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio261579.this.updatePlaybackUi();
                        Radio261579.this.updatePlayPauseButtons(true);
                        Radio261579.this.stopBlinking();
                        break;
                    case Paused:
                        Radio261579.this.updatePlayPauseButtons(false);
                        Radio261579.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows redraw after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = Radio261579.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio261579.this.seekBar != null) {
                    // A missing position extra defaults to 0.
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    Radio261579.this.seekBar.setProgress(position);
                    Radio261579.this.setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                int position2 = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                Radio261579.this.setCurrentTime(TimeFormatter.format(position2));
                return;
            }
            if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the service is stopped blanks
                // the title, unless no_track is what is showing.
                if (msg == null || msg.length() == 0) {
                    msg = Radio261579.this.getString(R.string.no_track);
                } else if (Radio261579.this.audioService != null && Radio261579.this.audioService.getState() == AudioService.PlaybackState.Stopped
                        && Radio261579.this.statusText != null
                        && !Radio261579.this.statusText.equals(Radio261579.this.getString(R.string.no_track))) {
                    msg = "";
                }
                Radio261579.this.setTrackTitle(msg);
                return;
            }
            if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                String msg2 = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (msg2 != null) {
                    Radio261579.this.setTrackTitle(msg2);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with playback. It runs on a background thread that reads the activity's fields, so activity
     * must be set before execute. It returns whether any record changed, and onPostExecute then
     * redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio261579 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Queued downloads start only while NetworkState reports Wi-Fi.
                boolean downloadAllowed = NetworkState.isWifi();
                if (this.activity.audioService != null) {
                    boolean audioPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against an empty
                    // item and treated as not current.
                    AudioItem currentTrack = audioPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so the cancel from onStop ends
                    // it early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String key = track.uri;
                            boolean current = track.isSameAs(currentTrack);
                            if (this.activity.audioCacheService.isItemPresent(key)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    // An item marked downloaded whose file is missing
                                    // is unmarked. An item in DOWNLOADED
                                    // state is marked or reset to NONE depending on the file.
                                    if (!this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!audioPlaying || !current)) {
                                    this.activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the record is
                            // left as it is.
                            if (audioPlaying && current) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemState(key, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the downloaded-file checks run, under the same
                    // rules as above.
                    int cacheSize = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < cacheSize && !isCancelled(); i++) {
                        AudioItem track2 = this.activity.playlist.getItem(i);
                        if (track2 != null) {
                            String key2 = track2.uri;
                            if (this.activity.audioCacheService.isItemPresent(key2)) {
                                CacheItem cacheItem2 = this.activity.audioCacheService.getItem(key2);
                                // A pinned record with its file present needs nothing; without the
                                // file it is unpinned. An unpinned DOWNLOADED record is pinned or
                                // reset to NONE depending on whether its file exists.
                                if (cacheItem2.pinned) {
                                    if (this.activity.isCachedFileAvailable(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(key2, false);
                                } else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.isCachedFileAvailable(cacheItem2.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(key2, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(key2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
