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
 * Serves as its own click listener for the control buttons and as the playlist adapter's
 * item-click and context-menu listener, so row taps and long presses come back here with the row's
 * playlist index.
 */
public class Radio261557 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final String ACTIVITY_TYPE = "Radio";
    /**
     * Request codes for the storage permission request; onRequestPermissionsResult maps codes 1, 2
     * and 3 to sound types 1, 2 and 4, which getSoundTypeName names ringtone, notification sound
     * and alarm sound.
     */
    private static final int REQUEST_WRITE_EXTERNAL_RINGTONE_SET = 1;
    private static final int REQUEST_WRITE_EXTERNAL_NOTIFICATION_SET = 2;
    private static final int REQUEST_WRITE_EXTERNAL_ALARM_SET = 3;
    private static boolean ready;
    /**
     * Created once in the static initializer and consulted by isParentReachable with the fixed key
     * "material".
     */
    private static ParentChecker parentChecker;
    /**
     * Stays -1 until onCreate fills in StationNames' default id; the share paths use it to fall
     * back to the station name when no track text can be built.
     */
    int stationIndex = -1;
    /**
     * The trackInfo fields are filled by showTrackInfo, read by onPrepareDialog when the details
     * dialog (id 2) is shown, and written to and read back from the instance-state bundle so an
     * open dialog survives activity recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched; set before showDialog(3) so onPrepareDialog knows
     * what to load, cleared by showTrackInfo, by cancelling the progress dialog and by an asset
     * open failure, and saved under "GettingTrackInfo".
     */
    AudioItem pendingTrack;
    /**
     * The running info-fetch task; kept so cancelling the progress dialog or destroying the
     * activity can call cancel(true) on it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose status request yielded the empty status; isNewErrorHtml
     * compares against it so asking for that stream's info again shows the dialog without a
     * network fetch. It is set from a runnable posted to the activity's handler.
     */
    volatile String lastBadHtml;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Toast toast = null;
    private int toolbarColor;
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private String statusText;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding marks a bind in flight so
     * onStart does not issue a second bindService before the first connects. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Built with the no-argument constructor during activity construction, so it posts to the
     * thread that created the activity; background task callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * True when the track resource arrays need the playlist manager to expand them; it decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it, and it is
     * kept in the instance-state bundle.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service exist; the service connection
     * and refreshList each clear it after acting, whichever gets there first.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, present only when refreshNeeded kept it in the menu; null otherwise,
     * which makes startRefreshSpinner defer the spin.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spin was asked for before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees this, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu; true for expandable playlists, and
     * saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; used once by
     * whichever of the service connection or refreshList runs with both playlist and service
     * available, then reset to -1.
     */
    private int autoPlayIndex = -1;
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader loader;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * pendingRequestCode holds the storage request code (1, 2 or 3) and pendingRingtoneType the
     * playlist index chosen in the context menu, so both survive the confirm dialog, the
     * write-settings screen and the permission prompt; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Each tick flips the current-time text between VISIBLE (0) and INVISIBLE (4); the blink is
     * started when playback pauses and stopped, with the text forced visible, on preparing,
     * playing and stopped states.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio261557.this.timeText != null) {
                if (Radio261557.this.blinkVisible) {
                    Radio261557.this.timeText.setVisibility(0);
                } else {
                    Radio261557.this.timeText.setVisibility(4);
                }
                Radio261557.this.blinkVisible = !Radio261557.this.blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blinker tick hides the time text and the next one shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Bind callback for the playback service; it adopts the service, reconciles playlists and
     * consumes any pending autoplay request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the null checks that follow allow
            // for get() returning nothing.
            Radio261557.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio261557.this.serviceBound = true;
            Radio261557.this.updatePlaybackUi();
            if (Radio261557.this.audioService != null && Radio261557.this.isCurrentPlaylistPlaying()
                    && Radio261557.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio261557.this.blinker != null) {
                    Radio261557.this.blinker.start();
                }
            }
            // Playlists are reconciled only when both sides exist: a non-empty service playlist
            // equal to this one replaces the local instance so both share one current index and
            // state; an empty or missing service playlist receives this one; a different non-empty
            // service playlist is left playing untouched.
            if (Radio261557.this.playlist != null && Radio261557.this.audioService != null) {
                Playlist servicePlaylist = Radio261557.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio261557.this.playlist.isSameAs(servicePlaylist)) {
                        Radio261557.this.playlist = servicePlaylist;
                        Radio261557.this.audioService.playerType = 3;
                        Radio261557.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio261557.this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio261557.this.audioService.setPlaylist(Radio261557.this.playlist);
                    Radio261557.this.audioService.playerType = 3;
                    Radio261557.this.audioService.setAutoPlay(false);
                }
                // Autoplay only starts when the service is stopped, or paused on a different
                // playlist, so reopening the screen on a list already playing here does not
                // restart it. Example: launched with AutoPlayTrack 2 while the service is paused
                // on this same list, nothing is started, yet the index is still cleared.
                if (Radio261557.this.autoPlayIndex >= 0) {
                    if (Radio261557.this.audioService.isStopped() || (Radio261557.this.audioService.isPaused() && !Radio261557.this.playlist.isSameAs(Radio261557.this.audioService.getPlaylist()))) {
                        Radio261557.this.playTrack(Radio261557.this.autoPlayIndex);
                    }
                    Radio261557.this.autoPlayIndex = -1;
                    Radio261557.this.autoPlayPending = false;
                    // Returning here skips the track-0 autoplay below, so an explicit index always
                    // wins over the generic request.
                    return;
                }
                if (Radio261557.this.autoPlayPending) {
                    Radio261557.this.playTrack(0);
                    Radio261557.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio261557.this.serviceBound = false;
        }
    };
    /**
     * Bind callback for the cache service; on connect it points the cache at its data file and
     * preloads this screen's cache file, and on disconnect it drops the bound flag and the loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio261557.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio261557.this.cacheBound = true;
            Radio261557.this.cacheService.changeCurrentFile("audio_cache.dat");
            Radio261557.this.cacheService.preloadFile("Radio261557_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio261557.this.cacheBound = false;
            Radio261557.this.loader = null;
        }
    };
    /**
     * Refreshes the time text, and the seek bar when one is attached, from the service position;
     * it reposts itself after one second only while the service reports playing, so the tick ends
     * by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio261557.this.audioService != null) {
                if (Radio261557.this.seekBar != null) {
                    int position = Radio261557.this.audioService.getPosition();
                    // A position of -1 means none is available; the time text then reads "0:00"
                    // while the seek bar receives -1 unchanged.
                    if (position != -1) {
                        Radio261557.this.seekBar.setProgress(position);
                        Radio261557.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio261557.this.seekBar.setProgress(position);
                        Radio261557.this.setCurrentTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar when one exists and on the time text
                    // otherwise, so it runs on whichever view is attached.
                    if (Radio261557.this.audioService.isPlaying()) {
                        Radio261557.this.seekBar.postDelayed(Radio261557.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = Radio261557.this.audioService.getPosition();
                if (position != -1) {
                    Radio261557.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio261557.this.setCurrentTimeText("0:00");
                }
                if (Radio261557.this.audioService.isPlaying()) {
                    Radio261557.this.timeText.postDelayed(Radio261557.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title followed by a parenthesised list of whichever
     * of artist, album and year are non-empty, then the item's uri when it is shareable. Example:
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; with no title only
     * the uri is used.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Commas go only between present parts, so artist and year alone give "(A, 1999)"
                // and year alone gives "(1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }

                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // A shareable uri is appended after a single space; the length check keeps a
                // leading space off an otherwise empty title.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                text = title;
            } else {
                // Without a title the uri alone is used; with neither, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Every path ends in the listening_to string, with an empty argument when the item is null
        // or has neither title nor uri.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Second stage of setting a sound, reached once writing system settings is allowed: the
     * request and the chosen index are stored before anything else so dialog callbacks and
     * onRequestPermissionsResult can finish the job after the user answers.
     */
    private void setRingtoneWithPermission(int requestCode, int resultCode) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = resultCode;
        // 0 is PERMISSION_GRANTED; when storage access is missing, a rationale dialog precedes the
        // request if the platform asks for one, otherwise the permission is requested directly
        // with the same request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Radio261557.this.pendingRequestCode = -1;
                        Radio261557.this.pendingRingtoneType = -1;
                    }
                };
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        // which is -1 for the positive button and -2 for the negative one; only
                        // the positive button requests the permission, passing pendingRequestCode
                        // so the answer comes back to onRequestPermissionsResult, and every other
                        // outcome drops the pending choice.
                        switch (which) {
                            case -2:
                                Radio261557.this.pendingRequestCode = -1;
                                Radio261557.this.pendingRingtoneType = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio261557.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio261557.this.pendingRequestCode);
                                break;
                            default:
                                Radio261557.this.pendingRequestCode = -1;
                                Radio261557.this.pendingRingtoneType = -1;
                        }

                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // With storage already granted, request codes 1, 2 and 3 map to sound types 1, 2 and 4
            // and the track is set at once; an unknown code does nothing.
            int type;
            switch (requestCode) {
                case 1:
                    type = 1;
                    this.setTrackAsSound(resultCode, type);
                    break;
                case 2:
                    type = 2;
                    this.setTrackAsSound(resultCode, type);
                    break;
                case 3:
                    type = 4;
                    this.setTrackAsSound(resultCode, type);
                    break;
                default:
            }

            // The pending pair is cleared after the direct path, so a later permission result
            // cannot reuse a stale index.
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved playlist JSON file, passing the age limit in
     * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes PlaylistManagerReceiver expand the resource playlist instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261557.PlaylistManager.action.LOAD", (Uri) null, this, Radio261557_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261557_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Finishes a track-info fetch: pending markers are cleared at once, then the dialog fields are
     * filled and the details dialog shown inside a runnable posted to the handler, because
     * listeners of the background tasks call this.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus streamStatus) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the indeterminate progress dialog; removing it rather than
                    // dismissing it makes the next showDialog(3) build a fresh one.
                    Radio261557.this.removeDialog(3);
                    String shoutcastText;
                    String statusMessage;
                    // StreamStatus.empty() is compared by identity as the "no status" marker; only
                    // a real status fills the listener and bitrate text.
                    if (streamStatus != null && streamStatus != StreamStatus.empty()) {
                        // The platform line separator joins every line of the status text.
                        statusMessage = System.getProperty("line.separator");
                        // When the stream reports a song, the title becomes the item title, a
                        // blank line and the song. Example: "Station" and song "Tune" give
                        // "Station", an empty line, then "Tune".
                        if (streamStatus.getSongTitle().length() > 0) {
                            Radio261557.this.trackInfoTitle = item.title + statusMessage + statusMessage + streamStatus.getSongTitle();
                        } else {
                            Radio261557.this.trackInfoTitle = item.title;
                        }

                        // Five lines follow: online or offline, current and unique listeners,
                        // peak, maximum listeners and bitrate, each from its formatted string
                        // resource.
                        shoutcastText = Radio261557.this.getString(streamStatus.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                statusMessage + Radio261557.this.getString(R.string.metadata_current_listeners,
                                streamStatus.currentListeners, streamStatus.uniqueListeners) + statusMessage + Radio261557
                                .this.getString(R.string.metadata_peak_listeners, streamStatus.peakListeners) +
                                statusMessage + Radio261557.this.getString(R.string
                                .metadata_max_listeners, streamStatus.maxListeners) +
                                statusMessage + Radio261557.this.getString(R.string
                                .metadata_bitrate, streamStatus.bitrate);
                    } else {
                        Radio261557.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    // Artist, album and year are the item's tags, if any; onPrepareDialog hides
                    // the empty sections.
                    Radio261557.this.trackInfoShoutcast = shoutcastText;
                    Radio261557.this.trackInfoArtist = item.artist;
                    Radio261557.this.trackInfoAlbum = item.album;
                    Radio261557.this.trackInfoYear = item.year;
                    Radio261557.this.trackInfoDescription = item.description;
                    Radio261557.this.trackInfoScrollY = 0;
                    Radio261557.this.showingTrackInfo = true;
                    Radio261557.this.showDialog(2);
                    Radio261557.this.isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to this screen's playlist and to the service's playlist separately,
     * since they can be different objects, then persists the enum name under "PLAYLIST_MODE" with
     * a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist list = null;
        if (this.audioService != null) {
            list = this.audioService.getPlaylist();
        }

        if (list != null) {
            list.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A toast appears only for a non-empty message; options-menu callers pass null to change
        // the mode silently while the toggle button passes a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Sets the repeat mode through the service's setter and directly on this screen's playlist,
     * then persists the enum name under "REPEAT_MODE"; the toast follows the same non-empty rule
     * as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * One click listener serves both OK and Cancel, so each caller's listener tells them apart by
     * the which argument, while back-button cancellation goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only while playing and while the service is on this screen's
     * playlist; otherwise the play button shows. 8 is GONE and 0 is VISIBLE, so exactly one of the
     * two occupies the layout.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean shouldShow = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (shouldShow) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (shouldShow) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * False when no cache service is bound or the file name is null or empty; otherwise asks the
     * cache service for the item's path and checks that the file exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewErrorHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    private void moveServiceToPlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; when the service has no playlist,
        // the new one is handed over directly with no index carried across.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Index carry-over applies only when the service's list no longer matches this
                // screen's old list yet is the same playlist as the newly loaded one; a service
                // playing an unrelated list makes the method return without touching the service.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if it still points at the item
                    // the service is playing; otherwise the item is searched in the new list, by
                    // item first and then by uri. Example: stored index 4 but the playing item now
                    // sits at 6, so the new list is set to 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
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
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state keeps the new list's paused or playing flag
                // consistent with what the service is actually doing.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses a single Toast so quick successive messages replace each other instead of queueing;
     * the toast is created once with empty text and the short duration.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * First stage of setting a sound when writing system settings is not yet allowed: the choice
     * is stored, and a positive answer opens the platform's manage-write-settings screen for this
     * package with request code 50, which onActivityResult picks up to continue.
     */
    private void requestWriteSettingsPermission(int requestCode, int resultCode) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = resultCode;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                Radio261557.this.pendingRequestCode = -1;
                Radio261557.this.pendingRingtoneType = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case -2:
                        Radio261557.this.pendingRequestCode = -1;
                        Radio261557.this.pendingRingtoneType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        Radio261557.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio261557.this.pendingRequestCode = -1;
                        Radio261557.this.pendingRingtoneType = -1;
                }

            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Looks the time view up lazily, so the first call after inflation finds it; a missing view
     * silently drops the text.
     */
    private void setCurrentTimeText(String time) {
        if (this.timeText == null) {
            this.timeText = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeText != null) {
            this.timeText.setText(time);
        }

    }

    /**
     * A swatch text color of -1 means none was supplied: the text color then comes from the
     * toolbar theme attribute when it resolves, else the previous value stays. The accent color
     * derives from the same theme, falling back to the text color.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeStyle));
                this.textColor = swatchTextColor;
            }
        } else {
            this.textColor = swatchTextColor;
        }

        this.accentColor = this.textColor;
        int themeStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeStyle), this.textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the text
        // color, and the title and time texts use it directly.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks run in a fixed order, each failing case ending in a long toast: external storage
     * mounted, a playlist present, a valid index with an item, not a live stream, and for
     * ringtones (type 1) a device with a phone. Only then is SetRingtoneService started with the
     * item, the playlist folder and the type.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    // getSoundTypeName puts the requested sound kind into the message; it accepts
                    // only types 1, 2 and 4, which are the only values this class passes.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), 1).show();
                    } else if (!this.hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), 1).show();
        }

    }

    /**
     * Keeps the text in statusText as well, so it can be saved across recreation and compared with
     * the no-track text when playback stops.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleText == null) {
            this.titleText = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleText != null) {
            this.titleText.setText(title);
        }

    }

    /**
     * Moves the playlist cursor first so the service sees the chosen index when it receives the
     * playlist; the adapter item only confirms the index is real. Without a service reference,
     * only the cursor moves.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The adapter is read through the recycler, so this assumes the recycler exists, which
        // onCreate ensures.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updatePlaybackUi look it up again and fetch the
            // service's now-playing text, since it only sets the title when that field is null.
            this.titleText = null;
            // If the service is not yet bound, the play intent also serves as the bind intent and
            // onServiceConnected refreshes the UI; when already bound, the UI updates right away.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * Maps sound types 1, 2 and 4 to the ringtone, notification and alarm strings; the default
     * label sits before case 4 in the source, but Java matches by value, so only other values
     * throw IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int soundTypeNameId;
        switch (type) {
            case 1:
                soundTypeNameId = R.string.ringtone;
                break;
            case 2:
                soundTypeNameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                soundTypeNameId = R.string.alarm_sound;
        }

        return this.getString(soundTypeNameId);
    }

    /**
     * Builds the event name "radio_event" from the activity type string.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * the result; a descriptor with name, shuffle mode, repeat off and owner class is placed in
     * the manager's shared slot before the intent is sent, and the refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261557.PlaylistManager.action.EXPAND", (Uri) null, this
                .getApplicationContext(), Radio261557_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261557/radio_playlist_25";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio261557_PlaylistManager.setSharedPlaylist(builder.build());
        // The manager receives resource ids rather than arrays, so it reads file names, titles,
        // descriptions and track types itself.
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261557_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261557_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261557_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261557_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261557_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved scroll position, then consumes any pending autoplay request under the same
     * stopped-or-paused-elsewhere rule as the service connection.
     */
    private void refreshList() {
        if (this.recycler != null) {
            if (this.recycler.getAdapter() == null) {
                this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout
                        .audio_list_row_radio261557));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            // Autoplay needs both a playlist and a service; if the service is not bound yet, the
            // request stays pending for onServiceConnected.
            if (this.playlist != null && this.audioService != null) {
                boolean isSame;
                if (this.autoPlayIndex >= 0) {
                    isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                        this.playTrack(this.autoPlayIndex);
                    }

                    this.autoPlayIndex = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    isSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }

        }
    }

    /**
     * One fixed preferences file holds the persisted shuffle and repeat modes; it is distinct from
     * the activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Scrolls to the index saved by saveListState under "listIndex", defaulting to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Records the first fully visible row in the activity's private preferences, along with the
     * playback state name and current index when a playlist exists; commit writes synchronously
     * before the activity moves on.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this screen's playlist, whatever its playback state; most UI
     * updates and all service broadcasts are gated on it so another screen's playback does not
     * touch these controls.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 no special permission is needed to write system settings, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A missing telephony service counts as having a phone; only phone type 0
        // (PHONE_TYPE_NONE) counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, the only state accepted for writing the
     * sound file.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return "mounted".equals(externalStorageState);
    }

    /**
     * With the refresh item present, its action view is expanded immediately; otherwise the spin
     * is only recorded and onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshSpinner() {
        boolean shouldStartDelayed;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            shouldStartDelayed = false;
        } else {
            shouldStartDelayed = true;
        }

        // True means "spin once the menu exists"; it is false after a spin has started directly.
        this.refreshSpinning = shouldStartDelayed;
    }

    /**
     * Collapses the action view if there is one and always clears the deferred flag, so a stale
     * request cannot restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Refreshes title, time and play/pause buttons only when the service is on this screen's
     * playlist; a service with no track shows "0:00".
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                // The title is refetched only when no title view is cached, which playTrack and
                // onStop arrange by nulling it.
                if (this.titleText == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int currentPositionMillis = this.audioService.getPosition();
                String timeString = currentPositionMillis != -1 ? TimeFormatter.format(currentPositionMillis) : "0:00";
                this.setCurrentTimeText(timeString);
                // Starts the one-second progress tick only while playing; the tick reposts itself
                // from then on.
                if (this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            boolean isPlaying = this.audioService.isPlaying();
            this.updatePlayPauseButtons(isPlaying);
        }

    }

    /**
     * Shares the current playlist with the manager and asks it to save to the same JSON file that
     * startPlaylistLoad reads; the PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261557.PlaylistManager.action.SAVE", (Uri) null, this, Radio261557_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261557_playlist.json");
        Radio261557_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative indexes are ignored; a tap on a row plays that track right away.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu item's id is the playlist index and its group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), so onContextItemSelected can act on the right
     * track without extra state.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem selectedItem = this.playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check in setTrackAsSound.
            if (this.ringtoneAllowed && this.hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio261557_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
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
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; if
     * permission was granted and a choice is still pending, the flow continues with the storage
     * step, otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                        this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingRingtoneType = -1;
                }
                break;
            default:
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons: play, pause and stop go to the service, prev and next either
     * go to the service or only move this list's cursor, and the shuffle and repeat indicators
     * cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            if (buttonId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this screen's playlist to the service and starts at the
                    // playlist's current index, or at 0 when no playlist exists.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (buttonId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if (buttonId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if (buttonId == R.id.prev) {
                // When the service is not on this list, prev and next only move the local cursor
                // and redraw the rows; nothing starts playing.
                if (this.isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getPrevAction(), (Uri) null, this, this.audioService
                            .getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (buttonId == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService
                            .getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode's
                // answer.
                Playlist.ShuffleMode mode = this.getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string
                            .audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the current
                // mode from this playlist and treating no playlist as OFF.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string
                                .repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string
                                .repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string
                                .repeat_is_off));
                        break;
                    default:
                }
            }
        }

    }

    /**
     * Handles context-menu picks: the item id is the playlist index and the group id picks the
     * action; an id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            Intent intent = null;
            String msg;
            Playlist playlist;
            Intent playIntent;
            PendingIntent autoplayPi;
            AudioItem audioItem;

            // Group ids: 1 to 3 set ringtone, notification or alarm sound, 4 share, 6 track info,
            // 11 download then play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17
            // stop, 18 reset progress, 19 delete the cached file; unknown groups go to the
            // superclass.
            switch (groupId) {
                case 1:
                    // Each sound action first checks that writing system settings is allowed, then
                    // the storage permission; requestWriteSettingsPermission detours through the
                    // settings screen before the same second step.
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem item1 = this.playlist.getItem(itemId);
                            if (item1 != null) {
                                // Share text comes from buildListeningText, with the station name
                                // as the fallback when the text is empty.
                                msg = this.buildListeningText(item1);
                                if (msg.length() == 0) {
                                    msg = this.getString(R.string.listening_to, StationNames.getName(this, this
                                            .stationIndex));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
                // Info stores the item and opens the progress dialog; onPrepareDialog then starts
                // the fetch for pendingTrack.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem1 = this.playlist.getItem(itemId);
                        if (audioItem1 != null) {
                            this.pendingTrack = audioItem1;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Download-then-play applies only to downloadable, non-live items: a play intent
                // for this track is wrapped in a PendingIntent that the cache service fires when
                // the download finishes.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent distinct, since intents
                            // that differ only in extras would otherwise match an existing
                            // PendingIntent.
                            int playRequestCode = RequestCodes.next();
                            playlist = this.playlist;
                            String itemTitle = audioItem.title;
                            playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261557_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", itemTitle);
                            }

                            // The play intent also carries a PendingIntent that reloads this
                            // screen's saved playlist, along with the playlist id and manager
                            // prefix, so playback can start after the download finishes even when
                            // this screen is no longer around.
                            Intent loadIntent = Radio261557_PlaylistManager.createLoadIntent(this, "Radio261557_playlist.json");
                            PendingIntent loadPi = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", loadPi);
                            autoplayPi = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (autoplayPi != null) {
                                // With the cache service bound, the download is started by a
                                // direct call; otherwise a DOWNLOAD intent carries the same uri,
                                // autoplay flag and PendingIntent.
                                if (this.cacheService != null) {
                                    this.cacheService.downloadItem(audioItem.uri, false, true, autoplayPi);
                                } else {
                                    intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", (Uri) null, this
                                            .getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", autoplayPi);
                                    this.startService(intent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }

                            // Reached only when PendingIntent.getService returned null.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                    break;
                // A plain download uses the same downloadable and non-live checks, through the
                // bound service or a DOWNLOAD intent with autoplay off.
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the service is on this playlist and the row is its
                // current track; otherwise the selection still counts as handled.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService
                                .getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService
                                .getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                    break;
                // Reset sets the track's saved progress to 0; if that track is the one the service
                // is playing, playback is stopped first.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }

                            RecyclerView.Adapter adapter = this.recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (this.cacheService != null) {
                            // A track that is not playing only needs a bound cache service to
                            // reset its progress.
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            RecyclerView.Adapter adapter = this.recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes through the bound cache service, or through a DELETE intent when
                // none is bound.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.cacheService == null) {
                                playIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", (Uri) null, this
                                        .getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                this.startService(playIntent);
                            } else {
                                this.cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
            }

            // Every group except the default counts as handled, even when its checks skipped the
            // action.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up controls and the list, restores saved dialog and menu state, reads the autoplay
     * request, then obtains the playlist either directly from resources or through the playlist
     * manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean wasShowingTrackInfo = false;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio261557_activity_title);
        // The control bar is a view stub inflated with the radio controls layout; it is hidden
        // when inflation returns null.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own XML.
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(8);
            }
        }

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

        this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // The station index is filled once, from StationNames' default.
        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultId(this);
        }

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match onSaveInstanceState exactly, including "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved pending track means a fetch was under way at recreation, which later picks a
            // zero max age for the playlist load.
            if (this.pendingTrack != null) {
                wasShowingTrackInfo = true;
            }

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Spinner and menu flags come back as they were so the rebuilt menu shows the same
            // refresh state.
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no "AutoPlayTrack" extra.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is made here.
        if (!Radio261557_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261557_track_types, R.array.Radio261557_track_files);
            // A list that needs no expansion is built synchronously from the four resource arrays
            // and shown at once.
            if (!this.playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261557/radio_playlist_25";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio261557_track_files,
                        R.array.Radio261557_track_titles, R.array.Radio261557_track_descriptions,
                        R.array.Radio261557_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshList();
            } else {
                // Expandable lists keep the refresh action and load the saved playlist file.
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours; 0 is used when the track-info dialog was open or being
                // fetched.
                long maxAgeMilliSeconds = this.showingTrackInfo || wasShowingTrackInfo ? 0L : 86400000L;
                this.startPlaylistLoad(maxAgeMilliSeconds);
            }
        } else {
            // While the manager is busy, expandability is computed only on a fresh start; after
            // recreation the restored flags are kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261557_track_types, R.array.Radio261557_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Radio261557_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager window = (WindowManager) this.getSystemService("window");
        Display display = window.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors no swatch color exists yet; onToolbarSwatchReady calls it
        // again with a real color.
        this.applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs: id 2, the track-info alert whose inflated view is kept in
     * trackInfoView for onPrepareDialog to fill, and id 3, the indeterminate progress dialog shown
     * while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            // Dismissing or cancelling the details dialog clears showingTrackInfo, so it is not
            // restored after recreation.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        Radio261557.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        Radio261557.this.showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // but only when a task is pending.
                DialogInterface.OnCancelListener cancelListener1 = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (Radio261557.this.pendingTask != null) {
                            Radio261557.this.pendingTask.cancel(true);
                            Radio261557.this.pendingTask = null;
                            Radio261557.this.pendingTrack = null;
                            Radio261557.this.removeDialog(3);
                        }

                    }
                };
                progressDialog.setOnCancelListener(cancelListener1);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Keeps share as an always-shown action (2 is SHOW_AS_ACTION_ALWAYS) when enabled, and keeps
     * refresh only for playlists that need it, starting a spin that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            // Clearing the field makes startRefreshSpinner defer rather than touch a removed item.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference before teardown, so late
     * callbacks find neither.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; cases that leave handled false, including both shuffle items, also
     * pass the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String textToShare;
        Intent shareIntent;
        Intent stopIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            // The list position is saved before expanding, so refreshList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            // Share text comes from the service's now-playing text and current uri when it has a
            // track, otherwise from this playlist's current item, otherwise from the station name.
            case R.id.share:
                textToShare = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string
                            .no_track))) {
                        textToShare = this.getString(R.string.listening_to, title);
                    }

                    AudioItem urlItem = this.audioService.getCurrentItem();
                    if (urlItem != null && urlItem.hasShareableUri()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }

                        textToShare += urlItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = this.playlist.getCurrentItem();
                    textToShare = this.buildListeningText(playlistItem);
                }

                if (textToShare.length() == 0) {
                    textToShare = this.getString(R.string.listening_to, StationNames.getName(this, this
                            .stationIndex));
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", textToShare);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    /**
     * Fills the dialogs each time they are shown: id 2 gets the saved track-info fields, and id 3
     * starts the background fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fields are applied only while the dialog is meant to be showing and its view
                // exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle :
                                this.getString(R.string.track_has_no_title));
                    }

                    // Each optional section (artist, album, year, stream status, description) has
                    // a heading, divider and text; all three are shown for non-empty values and
                    // set GONE otherwise, so empty sections take no space.
                    View headerView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(0);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(0);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(0);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(8);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(8);
                        }

                        if (textView != null) {
                            textView.setVisibility(8);
                        }
                    }

                    headerView = this.trackInfoView.findViewById(R.id.album_heading);
                    dividerView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(0);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(0);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(0);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(8);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(8);
                        }

                        if (textView != null) {
                            textView.setVisibility(8);
                        }
                    }

                    headerView = this.trackInfoView.findViewById(R.id.year_heading);
                    dividerView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(0);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(0);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(0);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(8);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(8);
                        }

                        if (textView != null) {
                            textView.setVisibility(8);
                        }
                    }

                    headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(0);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(0);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(0);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(8);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(8);
                        }

                        if (textView != null) {
                            textView.setVisibility(8);
                        }
                    }

                    headerView = this.trackInfoView.findViewById(R.id.description_heading);
                    dividerView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    // The description branch also restores the saved scroll offset, since the
                    // description is what can make the dialog scroll.
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (headerView != null) {
                            headerView.setVisibility(8);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(8);
                        }

                        if (textView != null) {
                            textView.setVisibility(8);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(0);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(0);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(0);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout, when the scroll
                                // view knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio261557.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            // Calling showDialog(3) runs this again each time, so every show starts a new fetch
            // for the pending track.
            case 3:
                if (this.pendingTrack != null) {
                    final AudioItem trackBeingLoaded = this.pendingTrack;
                    final Handler myHandler = this.handler;
                    // Live streams get a status fetch unless their uri matches the last
                    // empty-status uri, in which case the dialog opens at once with the empty
                    // status and no status lines.
                    if (trackBeingLoaded.type.isLiveStream()) {
                        if (this.isNewErrorHtml(trackBeingLoaded.uri)) {
                            this.pendingTrack = trackBeingLoaded;
                            StreamInfoTask2.Listener loadCallback = new StreamInfoTask2.Listener() {
                                @Override
                                public final void onStreamStatus(StreamStatus status) {
                                    // An unusable or unreachable status page gives the empty status.
                                    if (status == StreamStatus.empty()) {
                                        this.onBadMetadataHtml(trackBeingLoaded.uri);
                                    }
                                    Radio261557.this.showTrackInfo(trackBeingLoaded, status);
                                }

                                // The uri is recorded through a posted runnable, so lastBadHtml is
                                // written on the handler's thread rather than in the task
                                // callback.
                                private void onBadMetadataHtml(final String html) {
                                    myHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio261557.this.lastBadHtml = html;
                                        }
                                    });
                                }
                            };
                            StreamInfoTask2 metaDataTask = new StreamInfoTask2(loadCallback);
                            this.pendingTask = metaDataTask;
                            metaDataTask.execute(new String[]{trackBeingLoaded.uri});
                        } else {
                            this.showTrackInfo(trackBeingLoaded, StreamStatus.empty());
                        }
                    } else {
                        // Stored files get tag reading instead: assets through AssetInfoTask with
                        // a file descriptor, anything else through StreamInfoTask with the uri.
                        this.pendingTrack = trackBeingLoaded;
                        TrackInfoTask.Listener loadCallback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(String title, String album, String artist, String year) {
                                // A copy carries the tags, so the playlist item keeps its own title.
                                AudioItem tags = new AudioItem();
                                tags.title = title != null && title.length() > 0 ? title : trackBeingLoaded.title;
                                tags.album = album;
                                tags.artist = artist;
                                tags.year = year;
                                tags.description = trackBeingLoaded.description;
                                Radio261557.this.showTrackInfo(tags, (StreamStatus) null);
                            }
                        };
                        if (trackBeingLoaded.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(loadCallback);
                            this.pendingTask = task;

                            try {
                                String assetFilename = trackBeingLoaded.uri;
                                // A non-empty playlist folder is prefixed to the asset name.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(assetFilename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the pending task and track
                                // and shows a toast naming the track, so no progress dialog waits
                                // forever.
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingTrack = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Toast.makeText(Radio261557.this, Radio261557.this.getString(R.string
                                                    .track_info_toast_could_not_get_info, trackBeingLoaded.title), 1)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(loadCallback);
                            this.pendingTask = streamTask;
                            streamTask.execute(new String[]{trackBeingLoaded.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // Without a pending track there is nothing to fetch, and only a failure toast
                    // is shown.
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Radio261557.this, R.string
                                    .track_info_toast_could_not_get_info, 1).show();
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
     * Finishes the storage-permission step: a grant (result 0) sets the sound type matching the
     * request code for the stored index, while a denial or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_RINGTONE_SET:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingRingtoneType, 1);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_NOTIFICATION_SET:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingRingtoneType, 2);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_ALARM_SET:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared on every outcome, so a denied request must be started again
        // from the menu.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * On returning to an expandable playlist, the manager's status picks the action: EXPANDED
     * expands again, SAVED reloads the file with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio261557_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate restores; the dialog's scroll offset is read from its scroll view
     * only while the details dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the playback service unless bound or binding (1 is BIND_AUTO_CREATE), registers the
     * three local receivers once each, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.serviceConnection, 1);
        }

        // Each receiver is created only when its field is null; onStop unregisters it and nulls
        // the field, so start and stop stay paired.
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

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261557.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261557.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261557.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected repeats the update.
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio261557_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling these views makes the next updatePlaybackUi look them up and refetch the title
        // after the activity returns.
        this.titleText = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A background color of -1 means no swatch color, leaving the control bar as it is; the text
     * color is applied in any case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
        if (swatchBackgroundColor != -1) {
            this.toolbarColor = swatchBackgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        ready = true;
        parentChecker = new ParentChecker();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playlist manager results: a loaded or expanded playlist replaces this screen's
     * list, a missing saved file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode playlistRepeatMode;
            boolean attachToService;
            Playlist.ShuffleMode playlistShuffleMode;
            Playlist movedList;
            if ("com.teldalio.musicradio.Radio261557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when a service exists and either has no playlist
                // or holds the playlist this screen is about to replace.
                attachToService = !(Radio261557.this.audioService == null
                        || Radio261557.this.audioService.getPlaylist() != null && !Radio261557.this.audioService.getPlaylist().isSameAs(Radio261557.this.playlist));
                // A loaded list always gets repeat OFF; its shuffle mode is read from the old
                // playlist before the swap, so the user's choice carries over.
                playlistRepeatMode = Playlist.RepeatMode.OFF;
                playlistShuffleMode = Radio261557.this.getPlaylistMode();
                movedList = Radio261557_PlaylistManager.getSharedPlaylist();
                if (movedList != null) {
                    Radio261557.this.playlist = movedList;
                    Radio261557.this.playlist.repeatMode = playlistRepeatMode;
                    Radio261557.this.playlist.shuffleMode = playlistShuffleMode;
                    // The service is given the new list with its current track kept, then the rows
                    // are rebuilt; the loaded list is also saved back through the manager.
                    Radio261557.this.moveServiceToPlaylist(Radio261557.this.playlist);
                    Radio261557.this.refreshList();
                    Radio261557.this.savePlaylist();
                    if (attachToService) {
                        Radio261557.this.audioService.setPlaylist(Radio261557.this.playlist);
                        Radio261557.this.audioService.playerType = 3;
                    }

                    Radio261557.this.updatePlaybackUi();
                    // If the service is paused on this list, the time text starts blinking as it
                    // would after a pause broadcast.
                    if (Radio261557.this.audioService != null) {
                        if (Radio261557.this.isCurrentPlaylistPlaying() && Radio261557.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Radio261557.this.blinker != null) {
                                Radio261557.this.blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio261557.this.expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion results are applied like loaded ones but not saved here, since
                // expansion was requested with SAVE_AFTER_EXPANDING; the spinner stops even when
                // no playlist came back.
                attachToService = !(Radio261557.this.audioService == null
                        || Radio261557.this.audioService.getPlaylist() != null && !Radio261557.this.audioService.getPlaylist().isSameAs(Radio261557.this.playlist));
                playlistRepeatMode = Playlist.RepeatMode.OFF;
                playlistShuffleMode = Radio261557.this.getPlaylistMode();
                Playlist restoredPlaylist = Radio261557_PlaylistManager.getSharedPlaylist();
                if (restoredPlaylist != null) {
                    Radio261557.this.playlist = restoredPlaylist;
                    Radio261557.this.playlist.repeatMode = playlistRepeatMode;
                    Radio261557.this.playlist.shuffleMode = playlistShuffleMode;
                    Radio261557.this.moveServiceToPlaylist(Radio261557.this.playlist);
                    Radio261557.this.refreshList();
                    if (attachToService) {
                        Radio261557.this.audioService.setPlaylist(Radio261557.this.playlist);
                        Radio261557.this.audioService.playerType = 3;
                    }
                }

                Radio261557.this.stopRefreshSpinner();
            } else if (!"com.teldalio.musicradio.Radio261557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect; valueOf throws
                // IllegalArgumentException for a status name the enum lacks.
                if ("com.teldalio.musicradio.Radio261557.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Radio261557.this.stopRefreshSpinner();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Applies playback service broadcasts to the controls, but only while the service is on this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio261557.this.isCurrentPlaylistPlaying()) {
                String textMessage;
                if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                    String newState = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                    intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                    switch (state) {
                        // Preparing shows the new title, the pause button and a steady "0:00".
                        case Preparing:
                            if (Radio261557.this.audioService != null) {
                                Radio261557.this.setTrackTitle(Radio261557.this.audioService.getNowPlayingText());
                            }

                            Radio261557.this.updatePlayPauseButtons(true);
                            if (Radio261557.this.blinker != null && Radio261557.this.timeText != null) {
                                Radio261557.this.blinker.stop();
                                Radio261557.this.timeText.setVisibility(View.VISIBLE);
                            }

                            if (Radio261557.this.seekBar != null) {
                                Radio261557.this.seekBar.setProgress(0);
                            }

                            Radio261557.this.setCurrentTimeText("0:00");
                            break;
                        // Playing refreshes the UI, which also starts the progress tick, and ends
                        // any pause blink.
                        case Playing:
                            Radio261557.this.updatePlaybackUi();
                            Radio261557.this.updatePlayPauseButtons(true);
                            if (Radio261557.this.blinker != null) {
                                if (Radio261557.this.timeText != null) {
                                    Radio261557.this.blinker.stop();
                                    Radio261557.this.timeText.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and blinks the time text.
                        case Paused:
                            Radio261557.this.updatePlayPauseButtons(false);
                            if (Radio261557.this.blinker != null) {
                                Radio261557.this.blinker.start();
                            }
                            break;
                        // Stopped resets seek bar and time, shows the play button and blanks the
                        // title unless it already reads the no-track text.
                        case Stopped:
                            if (Radio261557.this.seekBar == null) {
                                Radio261557.this.seekBar = (SeekBar) Radio261557.this.findViewById(R.id.seekbar);
                            }

                            if (Radio261557.this.seekBar != null) {
                                Radio261557.this.seekBar.setProgress(0);
                            }
                            Radio261557.this.setCurrentTimeText("0:00");
                            Radio261557.this.updatePlayPauseButtons(false);
                            if (Radio261557.this.blinker != null && Radio261557.this.timeText != null) {
                                Radio261557.this.blinker.stop();
                                Radio261557.this.timeText.setVisibility(View.VISIBLE);
                            }

                            if (Radio261557.this.statusText != null
                                    && !Radio261557.this.statusText.equals(Radio261557.this.getString(R.string.no_track))) {
                                Radio261557.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows, since they can show per-track playback
                    // state.
                    RecyclerView.Adapter adapter = Radio261557.this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    int seekBarPosition;
                    String timeText;
                    // The position extra defaults to 0 and updates the seek bar when present and
                    // the time text always.
                    if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Radio261557.this.seekBar != null) {
                            seekBarPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                            Radio261557.this.seekBar.setProgress(seekBarPosition);
                            timeText = TimeFormatter.format(seekBarPosition);
                            Radio261557.this.setCurrentTimeText(timeText);
                        } else {
                            seekBarPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                            timeText = TimeFormatter.format(seekBarPosition);
                            Radio261557.this.setCurrentTimeText(timeText);
                        }
                    } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        textMessage = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                        // An empty now-playing text becomes the no-track text; a non-empty one is
                        // blanked while the service is stopped, unless the title already reads
                        // no-track.
                        if (textMessage != null && textMessage.length() != 0) {
                            if (Radio261557.this.audioService != null && Radio261557.this.audioService.getState() ==
                                    AudioService.PlaybackState.Stopped && Radio261557.this.statusText != null && !Radio261557
                                    .this.statusText.equals(Radio261557.this.getString(R.string.no_track))) {
                                textMessage = "";
                            }
                        } else {
                            textMessage = Radio261557.this.getString(R.string.no_track);
                        }

                        Radio261557.this.setTrackTitle(textMessage);
                    } else if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action) &&
                            "com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                        // An error message replaces the title; a broadcast without one leaves it
                        // unchanged.
                        textMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                        if (textMessage != null) {
                            Radio261557.this.setTrackTitle(textMessage);
                        }
                    }

                }
            }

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
     * Background pass that reconciles cache entries for this playlist with files on disk and with
     * the service's playback, returning whether any entry changed so onPostExecute can redraw the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio261557 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without both a playlist and a bound cache service the pass changes nothing and
            // returns false.
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Queued downloads are only started when NetworkState reports Wi-Fi.
                boolean canDownload = NetworkState.isWifi();
                AudioItem explicitlyPlayingTrack;
                if (this.activity.audioService != null) {
                    boolean isPlayerPlayingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty() instead of a playing track.
                    explicitlyPlayingTrack = isPlayerPlayingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;

                    // The loop checks isCancelled before each item, so cancel(true) from onStop
                    // ends the pass early.
                    for (int x = this.activity.playlist.size(); i < x && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayerPlayingSong = item.isSameAs(explicitlyPlayingTrack);
                            CacheItem.CacheState state;
                            if (this.activity.cacheService.isItemPresent(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                boolean fileExists;
                                // A pinned entry whose file is gone is unpinned; an unpinned
                                // DOWNLOADED entry is pinned when its file exists and reset to
                                // NONE when it does not.
                                if (cacheItem.pinned) {
                                    fileExists = this.activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = this.activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                state = cacheItem.state;
                                // QUEUED entries are downloaded only on Wi-Fi and only for
                                // downloadable, non-live items; PLAYING or STREAMING entries not
                                // being played right now are set to STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayerPlayingPlaylist || !isPlayerPlayingSong) {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The track the service is playing gets STREAMING or PLAYING according
                            // to isStreaming, or PAUSED when paused; other service states leave
                            // its entry alone.
                            if (isPlayerPlayingPlaylist && isPlayerPlayingSong) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    this.activity.cacheService.setItemState(url, state);
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the file checks on pinned and downloaded entries
                    // run.
                    int i = 0;

                    for (int x = this.activity.playlist.size(); i < x && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.isItemPresent(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                boolean fileExists;
                                if (cacheItem.pinned) {
                                    fileExists = this.activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        this.activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = this.activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when the pass finished uncancelled and reported a change.
            if (!this.isCancelled() && changed) {
                if (this.activity.recycler != null) {
                    RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }
}
