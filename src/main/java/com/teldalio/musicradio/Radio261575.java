/*
 * Drives a radio station screen: it shows the playlist's tracks in a RecyclerView, binds to
 * AudioService to play, pause, stop and step through them, and mirrors the service's local
 * broadcasts in the play/pause buttons, seek bar, time text and track title. The playlist either
 * comes from Radio261575_PlaylistManager, which loads a saved JSON file or expands the resource
 * arrays and answers with local broadcasts, or is built straight from those arrays when it cannot
 * be expanded. The playlist and audioService fields are shared by every handler, and
 * isPlayingThisPlaylist gates most playback UI updates. onCreate builds the views and starts
 * loading, onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters. Context menu rows add track info dialogs fed by background tasks, sharing, and
 * setting a track as ringtone, notification or alarm sound once the needed permissions are
 * granted.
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

//This file defines the controller part for the list of tracks. A list of tracks is a playlist.
public class Radio261575 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Saved to and restored from the instance state under its own key; differsFromLastBad compares
     * a live stream's URI against it, and a stream whose URI equals it gets an empty status
     * instead of a network query.
     */
    volatile String lastBadHtml;

    /**
     * Values shown by the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the views, and onSaveInstanceState/onCreate carry them across recreation so the dialog
     * can be re-shown with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoDescription, trackInfoShoutcast;
    /**
     * True from the moment showTrackInfo opens the info dialog until its button or cancel listener
     * clears it; onCreate also treats it as a reason to load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; set before the progress dialog is shown because
     * onPrepareDialog reads it to choose and start the task, and cleared once showTrackInfo runs
     * or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * refreshes it every time it is shown.
     */
    private static final int INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing, so it
     * survives recreation and can be compared with the no_track string before clearing the title.
     */
    private String statusText;

    /**
     * These codes serve three roles: the permission request code, the key switched on in
     * requestSetSound and onRequestPermissionsResult, and the value remembered in
     * permissionRequestCode while a dialog is open.
     */
    private static final int REQUEST_CODE_RINGTONE     = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM        = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Written into the service's playerType and into play intents each time this activity takes
     * over playback.
     */
    private static final int PLAYER_TYPE_REMOTE = 3;

    /**
     * 86400000 ms is 24 hours, the age limit passed to the LOAD intent; onCreate passes 0 instead
     * when track info was showing or pending.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Together with pendingRingtoneType this remembers a sound request while a permission dialog
     * or the settings screen is open; -1 in both means nothing is pending, and every dismissal
     * path resets both.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist index of the chosen row (requestSetSound stores itemIndex here), which
     * setRingtoneFromItem later receives as its item index.
     */
    private int pendingRingtoneType = -1;
    private Toast toast = null;
    /**
     * Start values only; applyThemeColor, called at the end of onCreate, replaces them from the
     * toolbar theme.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because playback controls can be touched before the binding completes.
     */
    private AudioService audioService;
    /**
     * serviceBinding marks a bind that has been requested but not yet connected, so onStart and
     * playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Once connected, this callback hands the activity's playlist to the service, or adopts the
     * service's copy, and then runs any auto play requested through the launching intent.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Get the service from the binder
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            // Refresh buttons and time first so the paused case below starts blinking on an
            // up-to-date view.
            updatePlaybackUi();

            // Start blinking for paused streams
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Set the playlist and make sure it's connected to the service

            if (playlist != null && audioService != null) {
                // Get the service's current playlist in case we need it
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service has no playlist or an empty one, then set it
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Make sure the service is set to the current playlist
                    audioService.setPlaylist(playlist);
                    // Binding alone marks this activity's player type and turns auto play off;
                    // playback starts only through the playTrack calls below.
                    audioService.playerType = PLAYER_TYPE_REMOTE;

                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(servicePlaylist)) {

                    // The service was already playing this playlist so pick up any changes to the
                    // items
                    playlist = servicePlaylist;

                    audioService.playerType = PLAYER_TYPE_REMOTE;

                    audioService.setAutoPlay(false);

                    // Refresh the adapter since the items may have changed
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto play only starts when the service is stopped, or paused on a different
                // playlist, so a launch never restarts a track already playing here. For example,
                // AutoPlayTrack=2 with the service stopped plays index 2; either way the field
                // returns to -1 so it fires once.
                if(autoPlayTrack >= 0) {
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if(playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; onStop decides whether to unbind based on it.
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheLoader;
    /**
     * Binding to the cache service fills audioCacheService; the context menu handlers check it and
     * otherwise send intents to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
        {
            // Get the service from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // The current cache file is switched before this activity's own cache file is
            // preloaded.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261575_cache.dat");

        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Needs WRITE_EXTERNAL_STORAGE before handing the item to SetRingtoneService. With the
     * permission present the sound is set at once; otherwise the request code and index are stored
     * and the system prompt is shown, directly or after an explanation dialog, and
     * onRequestPermissionsResult completes it.
     */
    private void requestSetSound(final int ringtoneType, final int itemIndex) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = itemIndex;
        
        // Check if the WRITE_EXTERNAL_STORAGE permission is already available.
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // WRITE_EXTERNAL_STORAGE permission has not been granted.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case Dialog.BUTTON_POSITIVE:


                                        // Uses the stored permissionRequestCode, not the
                                        // parameter, so the code matches whatever is still pending
                                        // when the user presses OK.
                                        ActivityCompat.requestPermissions(Radio261575.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request so a later
                                        // onActivityResult cannot replay it.
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
                // WRITE_EXTERNAL_STORAGE permission has not been granted yet. Request it directly.
            } else {
                // The request code is the sound kind, so onRequestPermissionsResult can tell which
                // RingtoneManager type to apply.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {

            // Maps the request code to a RingtoneManager type, e.g. REQUEST_CODE_NOTIFICATION (2)
            // becomes TYPE_NOTIFICATION; any other code does nothing.
            switch (ringtoneType) {
                case REQUEST_CODE_RINGTONE:
                    // Set the RINGTONE sound from the item
                    setRingtoneFromItem(itemIndex,  RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    // Set the NOTIFICATION sound from the item
                    setRingtoneFromItem(itemIndex,  RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    // Set the ALARM sound from the item
                    setRingtoneFromItem(itemIndex,  RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;

            }

            // Cleared after the synchronous path too, so nothing remains pending.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }
    // Show a dialog explaining why a permission is needed
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by whichButton; dismissing
        // with back or outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The view is looked up lazily because onStop does not keep it; a layout without time_current
     * makes this a no-op.
     */
    private void setTimeText(String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private boolean blinkVisible = false;
    /**
     * Each tick flips the time text between visible and invisible to signal a paused stream.
     * Callers that stop it also force the view VISIBLE, since the last tick may have left it
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    protected RecyclerView recyclerView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * The pause button shows only when onPlay is true and the service is on this playlist;
     * otherwise play shows. For example, a Playing broadcast for another playlist still shows play
     * here. Exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean onPlay) {
        boolean visible = onPlay && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored before the view check, so the text survives in instance state even
     * without a title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result to the JSON file. A fresh playlist with the same name, modes and owner class as
     * onCreate's is registered as the manager's current one before the intent goes out. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, both of which hide the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.teldalio.musicradio.Radio261575.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio261575_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261575/radio_playlist_45";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio261575_PlaylistManager.setCurrentPlaylist(builder.build());


        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",  R.array.Radio261575_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261575_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261575_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261575_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261575_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Asks the manager to read the saved JSON file, accepting it only if younger than
     * expirationAgeMs; a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast answers, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long expirationAgeMs) {
        Intent intent = new Intent(
                "com.teldalio.musicradio.Radio261575.PlaylistManager.action.LOAD",
                null, this, Radio261575_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261575_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationAgeMs);
        startService(intent);
    }
    
    /**
     * Called from task listeners, possibly off the UI thread, so the dialog work is posted to the
     * handler. The task and pending item are cleared first so a later onSaveInstanceState no
     * longer records a fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null ) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String statusString = "";
                    // Without status the dialog title is the item title alone; with status the
                    // song title follows after a blank line, e.g. "Station\n\nSong" when the
                    // stream reports "Song".
                    if (status == null || status == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        StringBuilder builder;
                        String nl = System.getProperty("line.separator");

                        // Show the track info status string
                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + status.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        builder = new StringBuilder();
                        // A non-zero online value is reported as online and zero as offline.
                        builder.append(getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(nl);
                        // Current and unique listener counts fill one string resource with two
                        // arguments.
                        builder.append(getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)).append(nl);
                        builder.append(getString(R.string.metadata_peak_listeners, status.peakListeners)).append(nl);
                        builder.append(getString(R.string.metadata_max_listeners, status.maxListeners)).append(nl);
                        builder.append(getString(R.string.metadata_bitrate, status.bitrate));

                        // The lines are joined with the platform line separator and no trailing
                        // separator after the bitrate.
                        statusString = builder.toString();
                    }

                    // Set the fields from the status and the item
                    trackInfoShoutcast = statusString;
                    // Artist, album and year are the item's tags, if any.
                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;

                    // A freshly fetched dialog starts at the top; only a restored dialog keeps a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog once through onCreateDialog, then
                    // onPrepareDialog copies the fields set above into its views.
                    showDialog(INFO_DIALOG);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null value that is not equal to lastBadHtml; null input gives
     * false, and when lastBadHtml is null any non-null value differs.
     */
    private boolean differsFromLastBad(String html)
    {
        boolean differs = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                differs = true;
            }
        }
        return differs;
    }

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created during construction, so it posts to the main thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time text once a second while the service is playing. A position of
     * -1 shows "0:00". It reposts itself only while isPlaying is true, so the loop ends on pause
     * or stop and updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run()
        {
            AudioService service = audioService;
            if (service != null) {
                if(seekBar != null) {
                    final int position = service.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        // Set the next update
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    final int position = service.getPosition();
                    if(position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (service.isPlaying()) {
                        // Set the next update
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Synchronizes the cache states of the playlist items with the audio service
    final class CacheSyncTask extends AsyncTask {
        Radio261575 activity;
        // Update the audio cache
        @Override
        protected final Object doInBackground( Object[] args )
        {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Determine if it's appropriate to cache files
                boolean autoDownload = NetworkState.isWifi();

                if (activity.audioService != null) {
                    // When the service is on another playlist, an empty item stands in for its
                    // current one, so isThisTrack is false for every row.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate the items in the playlist and sync the cache
                    int numItems = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;
                        boolean isThisTrack = item.isSameAs(serviceItem);

                        // Handle cached items
                        if (activity.audioCacheService.isItemPresent(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                            // A pinned entry whose file has vanished loses its flag; a DOWNLOADED
                            // entry gets the flag when its file exists and falls back to NONE
                            // otherwise.
                            if (cacheItem.pinned) {
                                // Clear the cached flag if the file is gone
                                if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(filename, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // If the file exists it's cached, otherwise it's NONE
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(filename, true);
                                } else {
                                    activity.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Resumes a queued download only for downloadable, non-live items;
                            // live streams are never cached.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Resume queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThis || !isThisTrack)) {
                                // If the file is in STREAMING or PLAYING state, but it's not the track in
                                // the audio service, then switch it to STOPPED
                                activity.audioCacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // Reflect the audio service state on the track it's playing
                        if (playingThis && isThisTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemState(filename, activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(filename, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Iterate the items in the playlist and sync the cache
                    int numItems = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.uri;

                        if (activity.audioCacheService.isItemPresent(filename)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                            if (cacheItem.pinned) {
                                if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(filename, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(filename, true);
                                } else {
                                    activity.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {}

        // After doInBackground returns, this is called on the UI thread
        @Override
        protected final void onPostExecute( Object result )
        {
            // If the task was cancelled do nothing
            boolean refreshNeeded = (Boolean) result;
            if (isCancelled()) { return; }

            if (refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a missing cache service, a null or empty name, or a path that does not exist; e.g.
     * "" returns false without touching the file system.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * sees it and expands the item then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the Refresh item; true only for expandable playlists and
     * carried across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Asks refreshPlaylistView or the service connection to play index 0 once; onCreate resets it
     * to false.
     */
    private boolean playFirstPending;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * These flags decide which context menu entries exist and whether their selections act.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * -1 until onCreate fills it from StationNames.getDefaultId; it picks the station name used as
     * the share fallback text.
     */
    int themeIndex = -1;
    
    private boolean showShareAction =  true;

    private PlayerType playerType = PlayerType.STREAM;

    private int displayRotation = -1;

    /**
     * Kept from onCreateOptionsMenu so the refresh spinner can be expanded or collapsed later;
     * null when the menu has no Refresh item.
     */
    private MenuItem refreshMenuItem;

    @Override
    public final void onItemClick(int position)
    {
        if(position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if(playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }
        
        AudioItem item = playlist.getItem(position);
        if(item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(AUDIO_ITEM_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device with phone hardware.
        if(ringtoneEnabled && hasPhone()) {
            contextMenu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if(notificationEnabled) {
            contextMenu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if(alarmEnabled) {
            contextMenu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if(shareEnabled) {
            contextMenu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }

        return;
    }

    /**
     * Writes the mode into both the activity's and the service's playlist, since they can be
     * different objects, then stores its enum name under PLAYLIST_MODE. commit writes
     * synchronously. A toast appears only for a non-empty message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set the shuffle mode in the playlists that are active
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Create re-usable editor
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = null;
        if(prefs != null) {
            editor = prefs.edit();
        }

        if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter rather than a direct field write, then the mode
     * is stored as REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Create re-usable editor
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = null;
        if(prefs != null) {
            editor = prefs.edit();
        }

        if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Describe the item track in a meaningful way
    private String describeTrack(AudioItem item) {
        String result = "";

        // Only show the title if it has a year or title
        if(item != null) {
            String title = item.title;

            if(title != null && title.length() > 0) {
                // trackNumStr holds the item's year, which is what the first slot in the
                // parentheses shows.
                String trackNumStr = item.year;
                String albumStr = item.album;
                String artistStr = item.artist;

                boolean hasTrackNum =  trackNumStr != null && trackNumStr.length() > 0;
                boolean hasAlbum = albumStr != null && albumStr.length() > 0;
                boolean hasArtist = artistStr != null && artistStr.length() > 0;

                // If there's a year, album or artist then include them
                if(hasTrackNum || hasAlbum || hasArtist) {
                    title += " (";
                    if(hasTrackNum) {
                        title += trackNumStr;
                        if(hasAlbum) {
                            title += ", " + albumStr;
                        }
                        if(hasArtist) {
                            title += ", " + artistStr;
                        }
                    } else if(hasAlbum) {
                        title += albumStr;
                        if(hasArtist) {
                            title += ", " + artistStr;
                        }
                    } else if(hasArtist) {
                        title += artistStr;
                    }
                    title += ")";
                }

                if(item.hasShareableUri()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                result = title;
            } else {
                String filename = item.uri;
                if(filename != null && filename.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261575_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()  {
        return "Radio";
    }
    
    // Listens for events when a ringtone or notification sound is set
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
            }
            
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    // Hands the new playlist to the audio service, keeping the current track if it's the same playlist
    private void assignPlaylistToService(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.ensureInitialized();
                // playlist is the same object as newPlaylist at both call sites, so this asks
                // whether the service still holds a playlist matching it.
                if(!servicePlaylist.matches((Object) playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched in the new playlist, first by equality,
                    // then by URI. For example, the current item moving from index 4 to 6 after an
                    // expand yields 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the new playlist's end leaves the new playlist's
                    // own current index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service state so the rows and saveListState report the right playback
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_REMOTE;
        }
    }

    // Listens for events from the PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.teldalio.musicradio.Radio261575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playOnAssign = false;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;

                // Determine if the playing playlist should port over to the new playlist
                if(audioService != null) {
                    // Computed before playlist is replaced, so it compares the service against the
                    // old playlist. playOnAssign is only set inside this null check, so
                    // audioService is non-null whenever it is true below.
                    playOnAssign = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                // Read before the swap too: getPlaylistMode takes the old playlist's shuffle mode,
                // so the user's choice carries over, while the repeat mode always comes back OFF.
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();

                // Get the current playlist. The PlaylistManager will have figured this out.
                newPlaylist = Radio261575_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the repeat/shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    assignPlaylistToService(playlist);
                    refreshPlaylistView();
                    // Saves at once so the JSON file matches the modes and current index just
                    // applied.
                    savePlaylist();

                    // When the service had no playlist or was on the old one, it is pointed at the
                    // new object even if assignPlaylistToService returned early.
                    if(playOnAssign) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_REMOTE;
                    }

                    updatePlaybackUi();

                    // Start blinking for paused streams
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if("com.teldalio.musicradio.Radio261575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we were unable to load a playlist start the "expand playlist" process
                expandPlaylist();

            } else if("com.teldalio.musicradio.Radio261575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playOnAssign = false;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;

                // Determine if the playing playlist should port over to the new playlist
                if(audioService != null) {
                    playOnAssign = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                repeatMode = getRepeatMode();
                shuffleMode = getPlaylistMode();

                // Get the current playlist. The PlaylistManager will have figured this out.
                newPlaylist = Radio261575_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;

                    // Apply the repeat/shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    assignPlaylistToService(playlist);
                    refreshPlaylistView();

                    if(playOnAssign) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_REMOTE;
                    }
                }

                // Runs even when the manager gave no playlist, so the spinner never stays expanded
                // after an expand finishes.
                hideRefreshProgress();

            } else if("com.teldalio.musicradio.Radio261575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.teldalio.musicradio.Radio261575.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Look for status values that require updating the UI
                String statusString = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // Enum.valueOf throws for a string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the UI here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                        }
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    // Listen for events from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }
    
    // Listens for state changes from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events if we aren't the current player
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry a PlaybackState name; Enum.valueOf throws for null or
                // any other text.
                switch(AudioService.PlaybackState.valueOf(stateStr)) {
                    // Stopped resets the seek bar and time, shows the play button and stops
                    // blinking with the time left visible. The title clears unless it shows the
                    // no_track hint.
                    case Stopped: {
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clear the play info text unless it's showing control help
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing already shows pause, resets progress to zero and takes the title
                    // from the service's now-playing text.
                    case Preparing: {
                        if( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi restarts the one-second progress updates, which stop by
                        // themselves while not playing.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused is the only state that starts the blinking time text.
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {

                        break;
                    }
                }

                // Rows show per-track state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if( "com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action) ) {
                if( seekBar != null ) {
                    // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
                    int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if( "com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String playText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track hint. Non-empty text arriving while stopped,
                // with another message showing, is dropped and the title cleared; e.g. a late
                // track name after Stop does not return.
                if (playText == null || playText.length() == 0) {
                    playText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // If playback is stopped and a status message other than the
                    // "no track" message is showing then clear it.
                    playText = "";
                }
                setTrackTitle(playText);

            } else if( "com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action) ) {

            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                // A service error message replaces the track title; a null message leaves the
                // title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager broadcastManager;

    private boolean canWriteSettings() {
        // Before API 23 (M) writing system settings needs no extra grant, so this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        // Determine if the device has a phone
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The SAVE intent carries only the file name; the playlist to write is handed to the manager
     * through setCurrentPlaylist just before the intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.teldalio.musicradio.Radio261575.PlaylistManager.action.SAVE",
                null, this, Radio261575_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261575_playlist.json");
        Radio261575_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Holds the shuffle and repeat choices under a fixed file name, unlike the list position and
     * playback state, which saveListState keeps in this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The activity's playlist wins, then the service's shuffle mode, then SEQUENTIAL; e.g. with no
     * playlist yet but a connected service in SHUFFLE, new playlists start shuffled.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Always OFF; the playlist manager receiver applies it to every loaded or expanded playlist.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * setRingtoneFromItem refuses to set sounds unless this reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * Scrolls back to the first fully visible row saved by saveListState, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        // Ensure the prefs were created successfully
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * One toast is created and reused, so a new message replaces the text of the one already
     * showing rather than queueing another.
     */
    private Toast getToast() {
        if(toast == null) {
            toast = Toast.makeText(this,
                    "", Toast.LENGTH_SHORT);
        }
        return toast;
    }

    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            Toast toast2 = getToast();
            if(toast2 != null) {
                toast2.setText(msg);
                toast2.show();
            }
        }
    }

    /**
     * Runs on pause and before a refresh. RecyclerView.NO_POSITION, returned when no row is fully
     * visible, is stored as 0, and the playlist's state and current index are saved alongside so
     * the screen can come back to the same row.
     */
    private void saveListState() {
        if(layoutManager != null) {
            // Save the current scroll position
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;

            if(prefs != null) {
                editor = prefs.edit();

                if(editor != null) {
                    editor.putInt("listIndex", pos);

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
     * Brings buttons, title and time in line with the service, but only when the service is on
     * this playlist.
     */
    private void updatePlaybackUi() {
        // Set the UI based on the current playback state
        AudioService service = audioService;
        if(service != null && isPlayingThisPlaylist()) {
            // Get the latest media info from the audio service
            if(service.hasTrack()) {
                // The title is re-read only when trackTitleView is null, which playTrack and
                // onStop arrange on purpose, so a stale title is replaced.
                if(trackTitleView == null) {
                    setTrackTitle(service.getNowPlayingText());
                }

                final int position = service.getPosition();
                String text = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(text);

                // The one-second update loop starts only while playing, one second after this
                // call.
                if (service.isPlaying() && timeCurrentView != null) {
                    // Start the timer and set up the UI
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // Set the play/pause/stop buttons appropriately
            updatePlayPauseButtons(service.isPlaying());
        }
    }

    /**
     * False while the service is unbound or no playlist exists, so most playback UI updates wait
     * for both.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        
        if(audioService != null && playlist != null 
            && playlist.isSameAs(audioService.getPlaylist())) {
            result = true;
        }

        return result;
    }

    /**
     * Collapsing the Refresh action view hides the spinner, and the deferred request is dropped so
     * onCreateOptionsMenu will not reopen it.
     */
    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expanding the Refresh action view shows the spinner; before the menu exists the request is
     * stored in startProgressWhenReady and applied in onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Starts one track: the playlist's current index is set first, the item is fetched through the
     * adapter, the service receives this playlist, and a play intent with TRACK_INDEX starts it.
     * Without an item or a service only the current index changes.
     */
    private void playTrack(int trackIndex) {
        // Reset the current track
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        AudioService service = audioService;
        if(item != null && service != null) {
            service.setPlaylist(playlist);
            service.playerType = PLAYER_TYPE_REMOTE;
            service.setAutoPlay(false);

            // Start the track playing
            Intent playIntent = new Intent(
                service.getPlayAction(),
                null, this, service.getClass());
            playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Switch to player
            trackTitleView = null;
            // The same play intent also serves for binding, so a first tap both starts and binds
            // the service.
            if(! serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on first use and later swaps its playlist, then restores the scroll
     * position. Auto play here, as in onServiceConnected, fires only when the service is stopped
     * or paused on another playlist.
     */
    private void refreshPlaylistView() {

        if(recyclerView == null ) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio261575);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if(playlist != null && audioService != null) {

            if(autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && ! playingThis)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if(playFirstPending) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && ! playingThis)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto play the method returns here, leaving playFirstPending
                // unchanged.
                return;
            }
            playFirstPending = false;
        }

    }

    // Returns the class names of the parent activities
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    // Indicates if this activity is a detail activity or not. It controls
    // whether or not the navigate_up action is available through the activity's
    // activity_options_menu.xml file.
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegated to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    // Indicates if this activity has a toolbar or not. It controls whether
    // the theme for the activity has a toolbar or not.
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if(permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    requestSetSound(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Respond to view click events
        if(view != null) {
            int viewID = view.getId();

            // Play resumes the playlist's current index (0 without a playlist); the service
            // decides whether that means resuming or starting.
            if (viewID == R.id.play) {
                // Start/resume playback
                AudioService service = audioService;
                if(service != null) {
                    service.setPlaylist(playlist);
                    service.playerType = PLAYER_TYPE_REMOTE;
                    Intent playIntent = new Intent(
                            service.getPlayAction(),
                            null, this, service.getClass());

                    playIntent.putExtra(
                        "com.teldalio.musicradio.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", PLAYER_TYPE_REMOTE);
                    startService(playIntent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (viewID == R.id.pause) {
                // Pause
                if(audioService != null) {
                    AudioService service = audioService;
                    Intent pauseIntent = new Intent(
                        service.getPauseAction(),
                        null, this, service.getClass());
                    startService(pauseIntent);                
                }
            } else if( viewID == R.id.stop ) {
                // Stop
                if(audioService != null) {
                    AudioService service = audioService;
                    Intent pauseIntent = new Intent(
                        service.getStopAction(),
                        null, this, service.getClass());
                    startService(pauseIntent);
                }

            } else if( viewID == R.id.prev ) {
                // Previous track
                if(isPlayingThisPlaylist()) {
                    AudioService service = audioService;
                    Intent prevIntent = new Intent(
                        service.getPrevAction(),
                        null, this, service.getClass());
                    startService(prevIntent);
                } else if(playlist != null) {
                    // If not playing this then manually adjust the current track
                    playlist.previous();

                    // Notify the recycler view that the track changed
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if( viewID == R.id.next ) {
                // Next track
                if(isPlayingThisPlaylist()) {
                    AudioService service = audioService;
                    Intent nextIntent = new Intent(
                        service.getNextAction(),
                        null, this, service.getClass());
                    startService(nextIntent);

                } else if(playlist != null) {
                    // If not playing this then manually adjust the current track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Notify the recycler view that the track changed
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewID == R.id.indicator_shuffle) {

                // Set shuffle mode from current state
                Playlist.ShuffleMode mode = getPlaylistMode();
                // Toggles between exactly two modes: SEQUENTIAL goes to SHUFFLE and every other
                // mode goes back to SEQUENTIAL.
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }

            } else if(viewID == R.id.indicator_repeat) {
                // Cycle through
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the playlist's mode.
                switch(mode) {
                case ALL_TRACKS: {                    
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;                    
                }
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {                    
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                }
                }
            }
        }
    }

    // Handles the selection of a context menu item
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // ContextMenu categories are stored in the group ID field.
        int groupId = item.getGroupId();


        // Ignore menu Ids that are -1, which indicates the information
        // row is selected
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }
        
        switch(groupId) {

        // Downloads a remote, non-live item and plays it when done. The play intent is wrapped in
        // a PendingIntent that the cache service fires after the download, and it carries a second
        // PendingIntent that reloads the playlist file.
        case PLAY_URI: {
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // Check if the item is a remote file and if so download and play it
                if(audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {

                    // Each PendingIntent gets its own request code from RequestCodes.next(),
                    // because PendingIntents that differ only in extras are treated as the same
                    // one and would overwrite each other.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", PLAYER_TYPE_REMOTE);
                    if(currentPlaylist != null) {
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio261575_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio261575_PlaylistManager.createLoadIntent(this, "Radio261575_playlist.json");
                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent retryIntent2 = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if(retryIntent2 != null) {
                        if(audioCacheService != null) {
                            audioCacheService.downloadItem(audioItem.uri, false, true, retryIntent2);
                        } else {
                            // Start the download and make sure autoplay is triggered
                            Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", retryIntent2);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }

        // Starts caching a remote, non-live item without playing it; without a bound cache service
        // the download goes by intent with AUTOPLAY false.
        case DOWNLOAD: {
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                // Check if the item is a remote file and if so start caching it
                if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if(audioCacheService == null) {
                        // Download the file, but don't trigger autoplay
                        Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.download(audioItem.uri);
                    }
                }
            }
            break;
        }

        // Calls cancelDownload for the row's URI, and only when the cache service is bound; an
        // unbound cache makes this a no-op.
        case REFRESH: {
            if(playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        }

        case STOP_DOWNLOAD: {
            if(audioService != null && playlist != null) {
                boolean changed = false;
                // Resetting the track now playing also stops playback, so it starts again from 0;
                // any other row only has its saved progress set back to 0.
                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_REMOTE;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();

                    if(audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if(audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    changed = true;
                }

                // The list redraws only when a row's progress or playback actually changed.
                if(changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }

        // Removes the row's cached file, by direct call or by a DELETE intent when the cache
        // service is not bound.
        case DELETE: {
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null) {
                    // Delete the file from the cacher
                    if(audioCacheService != null) {
                        audioCacheService.deleteItem(audioItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        }
        
        // Pause and Stop act only on the row the service is playing from this playlist; any other
        // row is ignored.
        case PAUSE: {
            AudioService service = audioService;
            if(service != null && playlist != null && playlist.isSameAs(service.getPlaylist())) {
                if(playlist.isCurrentIndex(position)) {
                    service.playerType = PLAYER_TYPE_REMOTE;
                    service.setAutoPlay(false);
                    Intent playIntent = new Intent(
                        service.getPauseAction(),
                        null, this, service.getClass());
                    startService(playIntent);
                }
            }
            break;
        }

        case STOP: {
            AudioService service = audioService;
            if(service != null && playlist != null && playlist.isSameAs(service.getPlaylist())) {
                if(playlist.isCurrentIndex(position)) {
                    service.playerType = PLAYER_TYPE_REMOTE;
                    service.setAutoPlay(false);
                    Intent playIntent = new Intent(
                        service.getStopAction(),
                        null, this, service.getClass());
                    startService(playIntent);
                }
            }
            break;
        }

        case PLAY_1:
        case PLAY_2: {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            break;
        }

        // pendingItem must be set before showDialog, because onPrepareDialog reads it to start the
        // right info task.
        case AUDIO_ITEM_INFO: {
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            break;
        }

        // Setting a sound takes up to three steps: permission to write system settings on API 23
        // and up, then storage permission in requestSetSound, then SetRingtoneService. A group
        // whose feature flag is off does nothing.
        case ALARM:
        case NOTIFICATION:
        case RINGTONE: {
            if (groupId == RINGTONE && ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(REQUEST_CODE_RINGTONE, position);
                } else {
                    requestWriteSettings(REQUEST_CODE_RINGTONE, position);
                }
            } else if (groupId == NOTIFICATION && notificationEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(REQUEST_CODE_NOTIFICATION, position);
                } else {
                    requestWriteSettings(REQUEST_CODE_NOTIFICATION, position);
                }
            } else if (groupId == ALARM && alarmEnabled) {
                if (canWriteSettings()) {
                    requestSetSound(REQUEST_CODE_ALARM, position);
                } else {
                    requestWriteSettings(REQUEST_CODE_ALARM, position);
                }
            }
            break;
        }

        // SHARE
        case SHARE_TRACK: {
            Intent shareIntent = null;

            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        String descriptionText = describeTrack(playlistItem);
                        if (descriptionText.length() == 0) {
                            descriptionText =
                                    getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, descriptionText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        }

        default: {   // Let the parent handle other groups
            return super.onContextItemSelected(item);
        }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle state) {
        // Call the parent's onCreate
        super.onCreate(state);

        // Get the broadcast manager instance
        // (This is used to communicate locally within the application)
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up this activity's toolbar
        setToolbarTitle(R.string.Radio261575_activity_title);

        // Inflate and configure the control panel, if requested
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated panel keeps the id from its own layout.
            stub.setInflatedId(-1);
            View panel = stub.inflate();
            if(panel == null) {
                if(stub != null) {
                    stub.setVisibility(View.GONE);
                    stub = null;
                }
            }
        }

        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if( pauseButton == null) {
            pauseButton = (ImageButton)
                findViewById( R.id.pause );
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        if( stopButton == null ) {
            stopButton = (ImageButton) findViewById( R.id.stop );
        }
        if( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        // Setup the list of tracks
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not change with its content, which lets RecyclerView skip
        // relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        
        if(themeIndex == -1) {
            themeIndex = StationNames.getDefaultId(this);
        }

        // Whether track info was showing or being fetched
        boolean trackInfoPending = false;

        // Restore the previous state, if there was one
        if(state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            // Either a showing info dialog or an unfinished fetch counts as pending track info.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");

            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");

        }

        // Process the intent
        Intent intent = getIntent();
        if(intent != null) {
            // -1 when the extra is absent, meaning no auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // Populate the list if we're not in the middle of expanding the playlist
        if(! Radio261575_PlaylistManager.isLoadingOrExpanding(this)) {
            // Initialize the playlist
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio261575_track_types, R.array.Radio261575_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // A pending info dialog forces a max age of 0, otherwise saved playlists up to 24
                // hours old are accepted.
                loadPlaylist((showingTrackInfo || trackInfoPending) ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                // We don't need a Refresh menu option
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261575/radio_playlist_45";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                    R.array.Radio261575_track_files,
                    R.array.Radio261575_track_titles,
                    R.array.Radio261575_track_descriptions,
                    R.array.Radio261575_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                Playlist newPlaylist = trackBuilder.build();
                playlist = newPlaylist;

                refreshPlaylistView();
            }
        } else {
            // Decide if the playlist is expandable. This will be restored if this is a
            // recovering Activity
            if(state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio261575_track_types, R.array.Radio261575_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Update the "Refresh" progress if actively expanding
            if(Radio261575_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    // The activity must implement this method and return the layout ID
    // of its main content
    @Override
    protected void setContentView() {
        // Called by the parent class; audio_main is the layout holding the list, control stub and
        // ad area.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the RINGTONE sound from the item
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the NOTIFICATION sound from the item
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set the ALARM sound from the item
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    // Handle onPrepareOptionsMenu creation, which is called every time the menu opens
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context menu group for track info; 6 is distinct from the other group ids, which run 1 to 4
     * and 11 to 19.
     */
    private static final int AUDIO_ITEM_INFO = 6;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Handle the Share action
        if(showShareAction) {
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

        // Handle the Refresh action
        if(needRefreshAction) {
            // Keep a reference to the item for later
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If requested then start showing the spinner
            if(startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;

            // Remove the menu item
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

    }

    // Clean up the state when the Activity is killed
    @Override
    public void onDestroy()
    {
        // Release any task that's hanging about
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch(item.getItemId()) {
        case R.id.refresh: {
            // The list position is saved before the expand, so refreshPlaylistView can scroll back
            // to it when the new playlist arrives.
            saveListState();
            expandPlaylist();
            
            getEventName();
            getActivityTitleForAnalytics();

            result = true;
            break;
        }
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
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

        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        }

        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        }

        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        }

        // Prefers the service's now-playing text, skipping the no_track hint, plus the item's URI
        // when shareable. Without a track it describes the playlist's current item, and as a last
        // resort uses the station name. For example, "Song" with a shareable URI becomes the
        // listening_to text followed by a space and the URI.
        case R.id.share: {
            // Do the sharing
            String descriptionText = "";

            if(audioService != null && audioService.hasTrack()) {

                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    descriptionText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                boolean isUrl = audioItem != null && audioItem.hasShareableUri();
                if (isUrl) {
                    if (descriptionText.length() > 0) {
                        descriptionText += " ";
                    }
                    descriptionText += audioItem.uri;
                }

            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                descriptionText = describeTrack(playlist.getCurrentItem());
            }

            if(descriptionText.length() == 0) {
                descriptionText =
                    getString(R.string.listening_to, StationNames.getName(this, themeIndex));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,descriptionText);

            startActivity(shareIntent);

            result = true;
            break;
        }

        case R.id.stop: {
            // Stop
            if(audioService != null) {
                AudioService service = audioService;
                Intent stopIntent = new Intent(
                    service.getStopAction(),
                    null, this, service.getClass());
                startService(stopIntent);
            }
            result = true;
            break;
        }

        default:
            result = false;
            break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on every pause means the list position survives the process being killed
        // afterwards.
        saveListState();
        retainingInstance = false;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
        case INFO_DIALOG: {

            // If we were showing a track info dialog before changing orientation
            // then re-show it
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(title != null) {
                    title.setText(
                        (trackInfoTitle != null && trackInfoTitle.length() > 0) ?  trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast= (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if(scroller != null) {
                            // Posted so the scroll runs after the description is laid out;
                            // scrolling at once would be limited by the old content height.
                            scroller.post(new Runnable() {
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if(descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if(description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        case GETTING_TRACK_INFO_DIALOG: {
            final AudioItem item = pendingItem;

            if (item != null) {
                if( item.type.isLiveStream() ) {

                    // Query the stream status unless it matches the last bad stream
                    if (differsFromLastBad(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask2.Listener listener = new StreamInfoTask2.Listener() {
                            @Override
                            public final void onStreamStatus(final StreamStatus status) {
                                showTrackInfo(item, status);
                            }
                        };
                        trackInfoTask = new StreamInfoTask2(listener);
                        trackInfoTask.execute(new String[]{pendingItem.uri});
                    } else {
                        showTrackInfo( item, StreamStatus.empty() );
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(String title, String album, String artist, String year) {
                            // A copy carries the tags, so the playlist item keeps its own title.
                            AudioItem tags = new AudioItem();
                            // The playlist item is left untouched, and an empty tag title falls
                            // back to the item's title.
                            tags.title = title != null && title.length() > 0 ? title : item.title;
                            tags.album = album;
                            tags.artist = artist;
                            tags.year = year;
                            tags.description = item.description;
                            showTrackInfo(tags, StreamStatus.empty());
                        }
                    };

                    if( item.isAsset() ) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            // Assets live under the playlist's folder when one is set, e.g. folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            if(assetFolder != null && ! "".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }

                            AssetFileDescriptor afd =
                                getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch(IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        showTrackInfo( item, StreamStatus.empty() );
                                    }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = new StreamInfoTask(listener);
                        trackInfoTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed after this prepare call returns.
                if(handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
            break;
        }
        }

    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
        case INFO_DIALOG: {
            trackInfoView = LayoutInflater.from(this)
                .inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                        case Dialog.BUTTON_NEUTRAL:
                        case Dialog.BUTTON_POSITIVE:
                        default:
                            showingTrackInfo = false;
                            break;
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            break;
        }

        case GETTING_TRACK_INFO_DIALOG: {
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if( trackInfoTask != null ) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            break;
        }

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio261575_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // If there's a pending task then save that as well
        AudioItem item = pendingItem;
        if(item != null) {
            state.putParcelable("GettingTrackInfo", item);
        }
        state.putString("LastBad7Html", lastBadHtml);

        // Save track info pane state
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();

                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);

        // Save more UI state
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Use this to retain the state when the window is changing sizes
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if(! serviceBound && ! serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent(
                    "com.teldalio.musicradio.audio.action.START",
                   null, this, AudioService.class);
            startIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", PLAYER_TYPE_REMOTE);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the audio service receiver
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        // Create the SetRingtoneReceiver
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        // Create the PlaylistManagerReceiver and register for local messages
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.teldalio.musicradio.Radio261575.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261575.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261575.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // Make sure the UI reflects that state of the PlaybackService
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if(playlistExpandable && ! Radio261575_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Clean up pending tasks
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clear references to the service
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister broadcast receivers
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(
                playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear any references to the UI
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Explains why the write-settings permission is needed; OK opens the system screen for this
     * package, whose result arrives in onActivityResult with REQUEST_CODE_WRITE_SETTINGS, while No
     * or cancel drops the pending request.
     */
    private void requestWriteSettings(final int type, final int itemIndex) {
        final int CODE = type;
        final int INDEX = itemIndex;
        permissionRequestCode = CODE;
        pendingRingtoneType = INDEX;

        // Request permission to write settings.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time text. A primaryColor of
     * -1 means the color is read from the text color of the toolbar theme attribute; if that
     * attribute is missing themeColor keeps its previous value.
     */
    private void applyThemeColor(int primaryColor) {
        if(primaryColor == -1) {
            int resourceID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(resourceID != 0) {
                Context primaryResID = ThemeUtils.getThemedContext(this, resourceID);
                themeColor = ThemeUtils.getTextColor(primaryResID);
            }
        } else {
            themeColor = primaryColor;
        }


        accentColor = themeColor;

        int resourceID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if(resourceID != 0) {
            Context primaryResID = ThemeUtils.getThemedContext(this, resourceID);
            accentColor = ThemeUtils.getAccentColor(primaryResID, themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if(primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if(controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(secondaryColor);
    }

    /**
     * Context menu group ids set in onCreateContextMenu and decoded in onContextItemSelected; they
     * must stay distinct from each other and from AUDIO_ITEM_INFO.
     */
    private static final int RINGTONE              = 1;
    private static final int NOTIFICATION          = 2;
    private static final int ALARM                 = 3;
    private static final int SHARE_TRACK           = 4;
    private static final int PLAY_URI              = 11;
    private static final int DOWNLOAD              = 12;
    private static final int REFRESH               = 13;
    private static final int PLAY_1                = 14;
    private static final int PLAY_2                = 15;
    private static final int PAUSE                 = 16;
    private static final int STOP                  = 17;
    private static final int STOP_DOWNLOAD         = 18;
    private static final int DELETE                = 19;

    /**
     * Hands an item to SetRingtoneService after checks in order: external storage mounted, a
     * playlist, a valid index, a non-live item and, for ringtones only, a phone. Each failure
     * shows its own long toast.
     */
    private void setRingtoneFromItem(final int itemIndex, final int type) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if(item != null) {
                    // Show any errors
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();

                    } else if(! hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        // Save the ringtone for the selected item
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound kind for error messages; any value other than the three RingtoneManager
     * types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = "";
        int stringId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        result = getString(stringId);

        return result;
    }
}
