/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it play, pause, stop, previous and next action intents. The playlist is either built
 * straight from four resource arrays in onCreate or, when Playlist.isExpandable says so, loaded,
 * expanded and saved as a JSON file by Radio261566_PlaylistManager, whose result comes back by
 * local broadcast and is read from its static current playlist. onStart binds the service and
 * registers three local receivers and onStop undoes both, so service updates reach the UI only
 * while the screen is started. Row context menus fill pendingRequestCode and
 * pendingPermissionType, which carry a ringtone request across the write-settings screen and the
 * storage permission prompt, while a track-info lookup moves from progress dialog 3 to result
 * dialog 2.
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
 * The activity is itself the click listener for the transport buttons and the row click and
 * context-menu listener passed to PlaylistAdapter in refreshList, so adapter events come straight
 * into onItemClick and onCreateContextMenu.
 */
public class Radio261566 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();

    private static boolean enabledFlag = true;

    /**
     * True when Playlist.isExpandable finds that the resource arrays need expanding by the
     * playlist manager. It decides whether onCreate and onRestart load through the manager and
     * whether onStop saves, and it survives recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    /**
     * Set by showRefreshAction when the refresh item does not exist yet, so the next
     * onCreateOptionsMenu can expand the action view; hideRefreshAction and a successful show
     * clear it.
     */
    private boolean startProgressWhenReady;
    /**
     * Held only while the menu keeps the refresh item. It is null before the menu is created and
     * after the item is removed, and both showRefreshAction and hideRefreshAction check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list this screen shows. It is replaced by the service's instance when the service
     * already holds the same playlist, and by the manager's playlist on LOADED or EXPANDED
     * broadcasts. isSameAs against the service playlist decides whether controls and receivers act
     * on it.
     */
    private Playlist playlist;

    // Service binding
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the connection is still
     * pending. onStop resets both only after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder carries a reference to the service object rather than the service itself;
            // the null checks that follow cover the case where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            isProgressEnabled();
            updateNowPlayingUi();
            // Coming back to a paused session of this playlist starts the blinking time display at
            // once, as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Adoption needs both objects. With no playlist yet, the LOADED or EXPANDED broadcast
            // handler does the same hand-off later through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // isSameAs means the same playlist identity, not equal contents. Taking the
                    // service instance keeps the current index and state the service is already
                    // using.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Prefer service queue when it matches this stream.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        // The adapter keeps its own reference to the list, so it must be pointed
                        // at the adopted instance or the rows would show the stale copy's current
                        // index.
                        PlaylistAdapter oldAdapter = (PlaylistAdapter) recycler.getAdapter();
                        if (oldAdapter != null) {
                            oldAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Seed the service with the stream playlist if it has none.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1
                // meaning none. The track starts only when the service is stopped, or paused on a
                // different playlist; a session of this playlist, playing or paused, is left
                // alone. Example: extra 2 with the service stopped runs playTrack(2). Resetting to
                // -1 makes the request fire once, and the return skips the reloadPending branch
                // after clearing it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    reloadPending = false;
                    return;
                }
                // A pending reload restarts from the first track; it runs only when no auto-play
                // track was requested.
                if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Cache service binding
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Once connected, the cache service is told which cache file to use and which one to
            // preload; both names are fixed strings.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261566_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoTask = null;
            isCacheEnabled();
        }
    };
    private TrackInfoLoader trackInfoTask;

    /**
     * Root of the result dialog's layout, inflated once in onCreateDialog(2). onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position, both only while showingTrackInfo
     * is true.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the result dialog. onSaveInstanceState captures it, onCreate restores it
     * and onPrepareDialog reapplies it after layout. Each new lookup resets it to 0, so a fresh
     * result opens at the top.
     */
    int trackInfoScrollY;

    /**
     * These six strings are the contents of the result dialog. They are written by fillTrackInfo
     * or by the tag listener in onPrepareDialog, and saved and restored with the instance state.
     * Any section whose string is null or empty is hidden; only the title falls back to a
     * placeholder.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before showDialog(3), parcelled as
     * "GettingTrackInfo" so a lookup survives recreation, and cleared when a task reports back,
     * fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. Cancelling the progress dialog or destroying the activity cancels
     * the task through this field.
     */
    TrackInfoTask loadTask;

    /**
     * showToast reuses this one Toast, so a new message replaces the text of the shown one instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * The control views are looked up lazily wherever they are used. onStop sets trackTitleView
     * and seekBar to null, and playTrack does the same for trackTitleView, so the next use looks
     * them up again.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;

    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Tint for the transport icons and text color for the title and time. applyToolbarColor
     * replaces both values from the theme or from the toolbar swatch.
     */
    private int controlColor = 0xdfffffff;
    private int controlColorAlt = 0xdfffffff;
    private int toolbarColor;
    /**
     * Overwritten in every onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playlistMode = PlayerType.STREAM;

    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved as
     * "StatusText" and reapplied in onCreate. It is compared against the no_track string before
     * the title is blanked on stop.
     */
    private String statusText;

    /**
     * A non-null receiver field means that receiver is registered with broadcastManager. onStart
     * registers only the null ones, and onStop unregisters them and sets them to null, so a
     * receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Together these hold a ringtone request while permissions are being asked for, with -1
     * meaning none. As setRingtoneWithPermission and requestWriteSettingsPermission store them,
     * pendingRequestCode holds the menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionType holds the list position.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    private boolean reloadPending;

    /**
     * Stream URI compared by isNewHtml. A live stream whose URI equals it skips the metadata fetch
     * and opens the dialog without a Shoutcast section. Being volatile, a write from another
     * thread is seen by the main thread. It is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True while the result dialog is up; the dialog's OK button and its cancel listener clear it.
     * It gates filling the dialog and saving its scroll. In onCreate, a restored true makes the
     * playlist load with age 0.
     */
    boolean showingTrackInfo;

    /**
     * Each of these flags both adds the matching context-menu entry and is checked again when that
     * entry is chosen; only sharing starts out on.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    private boolean retainingConfig;

    // Screen rotation
    private int rotation = -1;

    /**
     * A negative position means the tapped row is not bound to an adapter position, so there is
     * nothing to play.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action as the group id and the row position as the item id, which
     * onContextItemSelected decodes. The track-info entry (group 6) is offered only when the row
     * has an item. The ringtone entry also needs a telephony-capable device.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, position,
                    0, com.teldalio.musicradio.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(
                    com.teldalio.musicradio.R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhone()) {
            menu.add(1, position,
                    0, com.teldalio.musicradio.R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position,
                    0, com.teldalio.musicradio.R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position,
                    0, com.teldalio.musicradio.R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position,
                    0, com.teldalio.musicradio.R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The screen's result code is ignored and canWriteSettings is checked instead. If
        // writing is now allowed, the stored request moves on to the storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1)
                        && (pendingPermissionType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPermissionType);
                }
            } else {
                // Permission was not granted.
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Hands this playlist to the service before asking it to play, so the button always
            // plays this screen's list. It starts from the current index, or from 0 when there is
            // no list.
            case com.teldalio.musicradio.R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case com.teldalio.musicradio.R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case com.teldalio.musicradio.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case com.teldalio.musicradio.R.id.prev:
                // When the service is playing this playlist, the step goes to the service.
                // Otherwise only the local index moves and the list is redrawn, so the highlight
                // changes without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.teldalio.musicradio.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case com.teldalio.musicradio.R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.teldalio.musicradio.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case com.teldalio.musicradio.R.id.indicator_shuffle:
                // Shuffle mode indicator
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.teldalio.musicradio.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.teldalio.musicradio.R.string.audio_shuffle_is_off));
                }
                break;

            case com.teldalio.musicradio.R.id.indicator_repeat:
                // Repeat mode indicator
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist or a null
                // mode the cycle starts from OFF, so the next mode is ONE_TRACK.
                if (playlist != null && playlist.repeatMode != null) {
                    repeatMode = playlist.repeatMode;
                }
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.teldalio.musicradio.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.teldalio.musicradio.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.teldalio.musicradio.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateContextMenu. -1 marks a menu item
        // that did not come from a row.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids 1 to 4 and 6 match the entries added in onCreateContextMenu; groups 11 to 19
        // are handled here as well. Every case that breaks returns true, so the selection is
        // consumed even when nothing could be done.
        switch (item.getGroupId()) {
            // For ringtone, notification and alarm sounds, the write-settings permission is
            // obtained first. Only then does setRingtoneWithPermission check storage permission,
            // and both steps carry the same group and position.
            case 1:
                // Ringtone
                if (ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, position);
                    } else {
                        setRingtoneWithPermission(1, position);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, position);
                    } else {
                        setRingtoneWithPermission(2, position);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, position);
                    } else {
                        setRingtoneWithPermission(3, position);
                    }
                }
                break;

            case 4:
                // Share / send as text
                if (shareAllowed) {
                    Intent shareIntent = null;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem == null) {
                            Toast.makeText(this,
                                    com.teldalio.musicradio.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        // Share text is built from the item's title, artist, album, year and
                        // shareable URI; if it comes out empty, the station name is used instead.
                        shareText = audioItemLabel(shareItem);
                        if (shareText.length() == 0) {
                            shareText = getString(com.teldalio.musicradio.R.string.listening_to,
                                    StationNames.getName(this, accentColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                    } else {
                        Toast.makeText(this,
                                com.teldalio.musicradio.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(position);
                    if (trackInfoItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // pendingItem to decide which lookup to start.
                        pendingItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Cache and play
                if (playlist == null) {
                    break;
                }
                AudioItem cpItem = playlist.getItem(position);
                // Live streams and items that are not downloadable cannot be cached, so nothing
                // happens for them.
                if ((cpItem == null) || !cpItem.isDownloadable() || cpItem.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets its own request code from RequestCodes.next(). With
                // flags 0, a PendingIntent whose request code and intent match an existing one is
                // reused with the old extras, so distinct codes keep earlier cache-and-play
                // requests from being replaced.
                int retryId = RequestCodes.next();
                Playlist wrapped = playlist;
                String trackTitle = cpItem.title;
                // This PLAY intent is not sent now. It is wrapped in a PendingIntent that the
                // cache service fires once the download finishes. It carries the track index, the
                // playlist id, the manager prefix, the title and a second PendingIntent that
                // reloads the playlist file.
                Intent cpIntent = new Intent(
                        "com.teldalio.musicradio.audio.action.PLAY",
                        null, this, AudioService.class);
                cpIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
                cpIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                if (wrapped != null) {
                    cpIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID",
                            wrapped.id);
                }
                cpIntent.putExtra(
                        "com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio261566_PlaylistManager.getPackagePrefix());
                if ((trackTitle != null) && !trackTitle.isEmpty()) {
                    cpIntent.putExtra("com.teldalio.musicradio.extra.TITLE", trackTitle);
                }

                Intent listIntent = Radio261566_PlaylistManager.createLoadIntent(
                        this,
                        "Radio261566_playlist.json");
                cpIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(),
                                listIntent, 0));

                PendingIntent cpPi = PendingIntent.getService(this, retryId,
                        cpIntent, 0);
                if (cpPi != null) {
                    // With the cache service bound, the request goes through its method. Otherwise
                    // a DOWNLOAD intent starts the service with the same URI, auto-play flag and
                    // PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.downloadItem(cpItem.uri, false,
                                true, cpPi);
                    } else {
                        Intent download = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        download.putExtra("com.teldalio.musicradio.extra.FROM_URI", cpItem.uri);
                        download.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                        download.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT",
                                cpPi);
                        startService(download);
                    }
                    eventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this,
                            com.teldalio.musicradio.R.string
                                    .error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case 12:
                // Start download
                Intent serviceIntent;
                if (playlist == null) {
                    break;
                }
                AudioItem download = playlist.getItem(position);
                if ((download == null) || !download.isDownloadable() || download.type.isLiveStream()) {
                    break;
                }
                if (audioCacheService != null) {
                    // Same download as group 11, but without auto-play.
                    audioCacheService.download(download.uri);
                } else {
                    serviceIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", download.uri);
                    serviceIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;

            case 13:
                // Stop download
                if ((playlist == null) || (audioCacheService == null)) {
                    break;
                }
                AudioItem stopDownload = playlist.getItem(position);
                if (stopDownload != null) {
                    audioCacheService.cancelDownload(stopDownload.uri);
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause the selected track
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds, so choosing them on any other row does nothing.
                boolean selectPause = (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));
                if (!selectPause) {
                    break;
                }
                audioService.playerType = 3;
                // Auto-play is switched off so an explicit pause or stop is not undone later.
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
                break;

            case 17:
                // Stop the selected track
                if ((audioService == null) || (playlist == null)) {
                    break;
                }
                boolean selectStop = (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));
                if (!selectStop) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
                break;

            case 18:
                // Clear the selected track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Clearing resets the saved position to 0. For the current track of this
                    // playlist, playback is also stopped. For other rows the reset needs the cache
                    // service. The list is redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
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
                        RecyclerView.Adapter adapter2 = recycler.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist == null) {
                    break;
                }
                // Delete downloaded file for this item
                AudioItem deleteCacheItem = playlist.getItem(position);
                if (deleteCacheItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(deleteCacheItem.uri);
                    } else {
                        Intent delete = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        delete.putExtra("com.teldalio.musicradio.extra.FROM_URI",
                                deleteCacheItem.uri);
                        startService(delete);
                    }
                }
                break;

            default:
                // Unknown groups go to the superclass, so its own context-menu items keep working.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.teldalio.musicradio.R.string.Radio261566_activity_title);

        // The radio controls are inflated into the stub. NO_ID keeps the inflated layout's own
        // root id instead of giving it a new inflated id.
        ViewStub playControlsStub =
                (ViewStub) findViewById(com.teldalio.musicradio.R.id.music_controls);
        if (playControlsStub != null) {
            playControlsStub.setLayoutResource(com.teldalio.musicradio.R.layout.radio_controls);
            playControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = playControlsStub.inflate();
            if (inflatedView == null) {
                playControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.teldalio.musicradio.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.teldalio.musicradio.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.teldalio.musicradio.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // A fixed size tells RecyclerView that changes to the content do not change its own size,
        // so it can skip relaying out the list view itself.
        recycler = (RecyclerView) findViewById(com.teldalio.musicradio.R.id.recycler);
        recycler.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        Intent intent = this.getIntent();

        // -1 marks accentColor as unset, so the station's default id is used; StationNames.getName
        // later reads it for the share fallback.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        // Becomes true when a track-info lookup was still running before recreation, which the
        // load below treats like a shown dialog.
        boolean showingTrackInfoRestored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        if (intent != null) {
            // Auto-play track specified in intent
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        reloadPending = false;

        // When the manager is idle, the playlist is set up now. When it is already loading or
        // expanding, its broadcast delivers the playlist once onStart registers the receiver.
        if (!Radio261566_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio261566_track_types, R.array.Radio261566_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist regardless of age while track info is pending
                boolean alreadyPlaying = showingTrackInfo || showingTrackInfoRestored;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; a saved playlist older than that is
                // not used. loadPlaylist passes the age to the manager as MAX_AGE_MILLISECS.
                long maxAgeMilliSecs =
                        alreadyPlaying ? 0L : 86400000L;
                loadPlaylist(maxAgeMilliSecs);

            } else {
                // A non-expandable playlist is built here from the files, titles, descriptions and
                // types arrays and shown at once, without the manager. Its name matches the one
                // expandPlaylist uses.
                Playlist.PlaylistBuilder expander =
                        new Playlist.PlaylistBuilder(this);
                expander.name = "Radio261566/radio_playlist_34";
                Playlist.PlaylistBuilder tracksExpander = expander.addTracks(
                        this, R.array.Radio261566_track_files, R.array.Radio261566_track_titles,
                        R.array.Radio261566_track_descriptions, R.array.Radio261566_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed so that onStop knows whether to
            // save. After recreation the flag came back from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio261566_track_types, R.array.Radio261566_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio261566_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor for the theme's toolbar text color, which stays until
        // onToolbarSwatchReady delivers a swatch color.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the lookup result. OK and cancel both clear showingTrackInfo, so
            // onPrepareDialog and onSaveInstanceState stop treating the dialog as shown.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Dialog 3 is the indeterminate progress shown while a lookup runs. Cancelling it
            // stops the task and removes the dialog, so the next lookup gets a new one.
            // onPrepareDialog starts the task each time this dialog is shown.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.teldalio.musicradio.R.menu.radio_list_options_menu, menu);
        // The share item is forced into the action bar; when sharing is off it is removed from the
        // menu.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(com.teldalio.musicradio.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.teldalio.musicradio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.teldalio.musicradio.R.id.share);
        }
        // The refresh item stays only when the playlist is expandable. If showRefreshAction ran
        // before the menu existed, startProgressWhenReady replays it now that the item can be
        // expanded.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.teldalio.musicradio.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.teldalio.musicradio.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled so it does not report to a destroyed activity. audioService
        // is set to null so the null checks elsewhere treat the service as gone.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doneSomething = false;
        // Only cases that set doneSomething are consumed here. The shuffle cases leave it false,
        // so the superclass also receives them.
        switch (item.getItemId()) {
            case com.teldalio.musicradio.R.id.shuffle_mode_off:
                // Shuffle off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.teldalio.musicradio.R.id.shuffle_mode_on:
                // Shuffle on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.teldalio.musicradio.R.id.repeat_mode_off:
                // Repeat off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    doneSomething = true;
                }
                break;
            case com.teldalio.musicradio.R.id.repeat_mode_all:
                // Repeat all
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    doneSomething = true;
                }
                break;
            case com.teldalio.musicradio.R.id.repeat_mode_single:
                // Repeat single
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    doneSomething = true;
                }
                break;

            case com.teldalio.musicradio.R.id.goto_current_track:
                Toast.makeText(this,
                        com.teldalio.musicradio.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                doneSomething = true;
                break;

            case com.teldalio.musicradio.R.id.share:
                // Share the current song title
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(com.teldalio.musicradio.R.string.no_track))) {
                        shareText = getString(com.teldalio.musicradio.R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    AudioItem shareItem = playlist.getCurrentItem();
                    shareText = audioItemLabel(shareItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(com.teldalio.musicradio.R.string.listening_to,
                            StationNames.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                doneSomething = true;
                break;

            case com.teldalio.musicradio.R.id.refresh:
                // The scroll position is saved before re-expanding, so restoreListIndex can return
                // to it when refreshList shows the new list.
                saveListState();
                expandPlaylist();
                doneSomething = true;
                eventName();
                getActivityTitleForAnalytics();
                break;

            case com.teldalio.musicradio.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                doneSomething = true;
                break;

            default:
        }
        return doneSomething || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row and the playback state are written on every pause, so
        // restoreListIndex can return to them.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The result dialog is filled only while showingTrackInfo is true. Artist, album,
                // year, Shoutcast and description are handled the same way: a null or empty value
                // hides its heading, divider line and text, and a value shows all three. Only the
                // title is always shown, with a placeholder when it is empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Title
                    TextView trackInfoText =
                            (TextView) trackInfoView.findViewById(com.teldalio.musicradio.R.id.title_text);
                    if (trackInfoText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            trackInfoText.setText(trackInfoTitle);
                        } else {
                            trackInfoText.setText(
                                    getString(com.teldalio.musicradio.R.string.track_has_no_title));
                        }
                    }
                    View trackInfoHeading = trackInfoView.findViewById(com.teldalio.musicradio.R.id.artist_heading);
                    View trackInfoLine = trackInfoView.findViewById(com.teldalio.musicradio.R.id.artist_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(com.teldalio.musicradio.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = trackInfoView.findViewById(com.teldalio.musicradio.R.id.album_heading);
                    trackInfoLine = trackInfoView.findViewById(com.teldalio.musicradio.R.id.album_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(com.teldalio.musicradio.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = trackInfoView.findViewById(com.teldalio.musicradio.R.id.year_heading);
                    trackInfoLine = trackInfoView.findViewById(com.teldalio.musicradio.R.id.year_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(com.teldalio.musicradio.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = trackInfoView.findViewById(com.teldalio.musicradio.R.id.shoutcast_heading);
                    trackInfoLine = trackInfoView.findViewById(com.teldalio.musicradio.R.id.shoutcast_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(com.teldalio.musicradio.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                    trackInfoHeading = trackInfoView.findViewById(com.teldalio.musicradio.R.id.description_heading);
                    trackInfoLine = trackInfoView.findViewById(com.teldalio.musicradio.R.id.description_line);
                    trackInfoText =
                            (TextView) trackInfoView.findViewById(com.teldalio.musicradio.R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);
                            // The scroll is posted because the text was just set and the scroll
                            // view has not measured it yet. ScrollView clamps scrollTo to the
                            // content height, so scrolling before layout would stop short.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(com.teldalio.musicradio.R.id.scrollview);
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
                        if (trackInfoHeading != null) {
                            trackInfoHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoLine != null) {
                            trackInfoLine.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Lookups take one of three routes: live streams fetch Shoutcast metadata, assets
                // read tags from an asset file descriptor, and other items read tags from their
                // URI. Each route returns early, so falling through means there was no pending
                // item.
                final AudioItem infoItem = pendingItem;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        // Shoutcast metadata
                        if (isNewHtml(infoItem.uri)) {
                            pendingItem = infoItem;
                            StreamInfoTask2 metadataTask = new StreamInfoTask2(new StreamInfoTask2.Listener() {
                                @Override
                                public void onStreamStatus(StreamStatus info) {
                                    showTrackInfo(infoItem, info);
                                }
                            });
                            loadTask = metadataTask;
                            metadataTask.execute(infoItem.uri);
                            return;
                        }
                        showTrackInfo(infoItem, StreamStatus.empty());
                        return;
                    }

                    pendingItem = infoItem;
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                            loadTask = null;
                            pendingItem = null;
                            // The result is applied through handler, which was created with this
                            // activity on the main thread. Dialog changes therefore happen there,
                            // whatever thread reports the tags.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // A file whose tags can't be read gives all four empty.
                                        if (title.isEmpty() && album.isEmpty() && artist.isEmpty() && year.isEmpty()) {
                                            fillTrackInfo(infoItem, null);
                                        } else {
                                            // Display info to user
                                            trackInfoTitle = title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            // An unknown year is empty and is shown as an empty
                                            // section.
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = infoItem.description;
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (infoItem.isAsset()) {
                        AssetInfoTask infoTask =
                                new AssetInfoTask(trackInfoListener);
                        loadTask = infoTask;
                        try {
                            String filename = infoItem.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            String assetPath;
                            // The playlist folder, when set and non-empty, prefixes the asset
                            // name. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3";
                            // with no folder, "a.mp3" is opened.
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                assetPath = audioFolder + "/" + filename;
                            } else {
                                assetPath = filename;
                            }
                            AssetFileDescriptor assetFileDescriptor =
                                    getAssets().openFd(assetPath);
                            infoTask.execute(assetFileDescriptor);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        fillTrackInfo(infoItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Items that are neither live streams nor assets read their tags from the URI,
                    // using the same listener as assets.
                    StreamInfoTask infoTask = new StreamInfoTask(trackInfoListener);
                    loadTask = infoTask;
                    infoTask.execute(infoItem.uri);
                    return;
                }
                // With no pending item, the progress dialog is closed and a no-current-track
                // message is shown instead.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio261566.this,
                                    getString(com.teldalio.musicradio.R.string.no_current_track),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the ringtone group passed to requestPermissions (1, 2 or 3). It is
        // mapped to the ringtone types 1, 2 and 4 that setRingtone and ringtoneTypeName expect,
        // and pendingPermissionType supplies the row position. Example: group 3 granted for row 5
        // calls setRingtone(5, 4). Whether granted or not, the pending request is cleared
        // afterwards.
        switch (requestCode) {
            case 1: {
                // Permission request for ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, 1);
                }
                break;
            }

            case 2: {
                // Permission request for notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, 2);
                }
                break;
            }

            case 3: {
                // Permission request for alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are checked again on restart. An EXPANDED status triggers
        // a new expansion, and a SAVED status reloads the saved file if it is under a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio261566_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is less than a day old
                loadPlaylist(86400000L);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a lookup runs, so its presence after recreation tells
        // onCreate that a lookup was interrupted.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read here because only the live view knows it. When the
        // dialog is not shown, no scroll offset is written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(com.teldalio.musicradio.R.id.scrollview);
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
        super.onStart();
        playlistMode = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if it is not running. The START intent carries the
        // player type extra, and the connection callback then adopts or seeds the playlist.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent =
                    new Intent("com.teldalio.musicradio.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers use LocalBroadcastManager, so they only get broadcasts sent inside
        // this app's process. The first covers playback state, position, now-playing text, track
        // changes and errors from the audio service; the second covers ringtone results; the third
        // covers playlist manager results.
        if (audioServiceReceiver == null) {
            // Show play state, position, current track and error message
            IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager
                        .registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Draws the current service state right away, since broadcasts sent while the screen was
        // stopped were not received.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back to its JSON file when leaving, unless the manager
        // is already saving or expanding it.
        if (playlistExpandable) {
            if (!Radio261566_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBindRequested is cleared together with the unbind, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes setTitleText and the progress code look them up again after a
        // restart; hideRefreshAction stops the refresh progress.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlsColor) {
        // -1 means there is no toolbar color. The controls background is recolored only when a
        // color is given, but the controls color is applied either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(com.teldalio.musicradio.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(controlsColor);
    }

    @Override
    protected void setContentView() {
        setContentView(com.teldalio.musicradio.R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.teldalio.musicradio.R.array.activity_000_classes);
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
        // The parent counts as reachable when the shared checker finds it for "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.teldalio.musicradio.R.string.Radio261566_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The playlist itself does not go into the intent. It is handed over through the manager's
     * static current playlist, which must be set before startService so the manager sees it when
     * handling SAVE. The filename is the same one that load and expand use.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.teldalio.musicradio.Radio261566.PlaylistManager.action.SAVE",
                null, this, Radio261566_PlaylistManager.class);
        intent.putExtra(
                "com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261566_playlist.json");
        Radio261566_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private PlaylistCacheTask cacheTask;

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and with
     * playback, then redraws the list if any record changed. activity must be assigned before
     * execute, since doInBackground reads all state through it. The loops check isCancelled
     * between items, so onStop's cancel ends the work early.
     */
    final class PlaylistCacheTask extends AsyncTask {

        Radio261566 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;
            if ((activity.playlist == null)
                    || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService cacheSvc = activity.audioCacheService;
                }
                return cacheUpdated;
            }
            // Queued items start downloading only on Wi-Fi.
            boolean downloadAllowed = NetworkState.isWifi();
            if (activity.audioService != null) {
                boolean isPlayingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (isPlayingThis) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int playlistSize = activity.playlist.size();
                for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // For items the cache knows: a pinned item whose file is gone is unpinned,
                        // and a downloaded item is pinned if its file exists and reset to NONE if
                        // not. A queued item is downloaded when allowed. A PLAYING or STREAMING
                        // record is set to STOPPED unless it belongs to the service's current item
                        // of this playlist.
                        if (activity.audioCacheService.isItemPresent(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!isPlayingThis || !isCurrentItem) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                        // The service's current item of this playlist gets its live state:
                        // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                        // service leaves the record untouched.
                        if (isPlayingThis && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                cacheUpdated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the file checks run, as there is no playback state to
                // copy.
                int playlistSize = activity.playlist.size();
                for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.isItemPresent(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    cacheUpdated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            }

            return cacheUpdated;
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The result is the Boolean from doInBackground; a cancelled task or a run with no
            // changes leaves the list as it is.
            boolean cacheUpdated = (Boolean) result;
            if (!isCancelled() && cacheUpdated) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. On NOT_LOADED the receiver
     * expands the playlist from resources instead.
     */
    private void loadPlaylist(long recentlyExpandedMilliSecs) {
        // Use saved playlist unless it is older than the given age
        Intent intent = new Intent(
                "com.teldalio.musicradio.Radio261566.PlaylistManager.action.LOAD",
                null, this, Radio261566_PlaylistManager.class);
        intent.putExtra(
                "com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261566_playlist.json");
        intent.putExtra(
                "com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                recentlyExpandedMilliSecs);
        startService(intent);
    }

    /**
     * Track to start once the service is connected, taken from the launching intent; -1 means
     * none. playerConnection or refreshList resets it after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Takes the mode from the first available source: the screen's playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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

    /**
     * Loaded and expanded playlists get their repeat mode from here, so they always start with
     * repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The mode goes to the service, to the screen's playlist and to the shared preferences file
     * under "REPEAT_MODE"; commit writes synchronously. A null or empty message shows no toast,
     * which is how the options menu calls this method.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Unlike repeat, shuffle is set on the service's playlist object directly, then saved as
     * "PLAYLIST_MODE" in the same preferences file.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Restore last position in playlist
    private void restoreListIndex() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            // The per-activity preferences file holds the row saved by saveListState; without a
            // saved value the list scrolls to the top.
            int currentPosition = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example with an empty list, and is stored
            // as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Repeat and shuffle modes are kept in this fixed-name file, apart from the per-activity
     * preferences used for list state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, row valid, not a live
     * stream, and for type 1 a telephony device. Each failure shows a message naming the ringtone
     * type. Otherwise SetRingtoneService gets the item, the playlist folder and the type, and its
     * result arrives as a local broadcast.
     */
    private void setRingtone(final int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(com.teldalio.musicradio.R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(com.teldalio.musicradio.R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhone() && (ringtoneType == 1)) {
                    // No telephony on this device
                    Toast.makeText(this,
                            com.teldalio.musicradio.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this,
                        com.teldalio.musicradio.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    com.teldalio.musicradio.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String streamUri) {
        return (streamUri != null && !streamUri.equals(lastBadHtml));
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // From API 23, writing system settings is a special permission checked with
        // Settings.System.canWrite; on older versions it is treated as granted.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.teldalio.musicradio.Radio261566.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio261566_PlaylistManager.class);
        // The builder here gets only a name and modes. The manager fills it from the four resource
        // array ids in the intent and, because of SAVE_AFTER_EXPANDING, saves it to the JSON file.
        // This local playlist shadows the field, which is replaced only when the PLAYLIST_EXPANDED
        // broadcast arrives.
        Playlist.PlaylistBuilder expander =
                new Playlist.PlaylistBuilder(this);
        expander.name = "Radio261566/radio_playlist_34";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlist =
                expander.build();
        Radio261566_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio261566_track_files);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio261566_track_titles);
        expandIntent.putExtra(
                "com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio261566_track_descriptions);
        expandIntent.putExtra(
                "com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio261566_track_types);
        expandIntent.putExtra(
                "com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261566_playlist.json");
        expandIntent.putExtra(
                "com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // Progress shows on the refresh item until an EXPANDED broadcast or an ERROR_EXPANDING
        // status hides it.
        showRefreshAction();
    }

    private void refreshList() {
        if (recycler == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener. Later calls swap the playlist into the existing adapter, so the list keeps its
        // scroll state.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(
                    new PlaylistAdapter(this, this, this,
                    playlist, com.teldalio.musicradio.R.layout.audio_list_row_radio261566));
        } else {
            PlaylistAdapter oldAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (oldAdapter != null) {
                oldAdapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        // Applies the same start rule as playerConnection: an auto-play track or a pending reload
        // starts only when the service is stopped or paused on another playlist. Example:
        // autoPlayTrack 3 with the service paused on this playlist leaves it paused, though
        // autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean playNow = (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist));
                if (playNow) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (reloadPending) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean playNow = (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist));
                if (playNow) {
                    // Reload and play from index zero
                    playTrack(0);
                }
            } else {
                return;
            }
            reloadPending = false;
        }
    }

    // Show progress on the refresh menu item, or remember to do so once it exists
    private void showRefreshAction() {
        // startProgressWhenReady stays true only when the refresh item does not exist yet, so
        // onCreateOptionsMenu can show progress later.
        boolean showProgress = true;
        if (refreshMenuItem != null) {
            showProgress = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = showProgress;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies the manager's results; it is registered only between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this screen is decided against the old playlist,
                // before the field is replaced. A service with no playlist counts as following, so
                // it is given the loaded one.
                boolean playingThisPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded playlist is read from the manager's static holder, not from the
                // intent. It keeps the shuffle mode found for the previous playlist and gets
                // repeat off, then is synced with the service, shown and saved back.
                Playlist loadedPlaylist =
                        Radio261566_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    isProgressEnabled();
                    updateNowPlayingUi();
                    // If playback is paused, blink the position display
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();

            } else if ("com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist =
                        Radio261566_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // After an expansion the manager has already saved the file, so unlike the
                    // loaded case there is no savePlaylist call; the refresh progress is hidden
                    // either way.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshAction();

            } else if ("com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;

            } else if ("com.teldalio.musicradio.Radio261566.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra(
                        "com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                // The status must be the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other string. Only an expansion error gets a
                // reaction, which stops the refresh progress.
                if (errorString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // playback of another playlist does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant. Preparing and
                // Stopped reset the time to 0:00, Playing restarts the position display, and
                // Paused makes it blink. The list is redrawn afterwards so the rows reflect the
                // new state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        // Loading new media
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track text,
                        // so that placeholder stays visible.
                        if (statusText != null
                                && !statusText.equals(getString(com.teldalio.musicradio.R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                    case Playing:
                        isSeekEnabled();
                        isProgressEnabled();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Blink the position display while paused
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, only the time text shows the position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    isProgressEnabled();
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }

            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Text that arrives while the service
                // is stopped is blanked, unless the no_track placeholder is already shown.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(com.teldalio.musicradio.R.string.no_track);
                } else if ((audioService != null)
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null)
                            && !statusText.equals(getString(com.teldalio.musicradio.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                // Display error message
                String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Created together with the activity, so runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and time once, then reposts itself every 1000 ms while the service is
     * playing. The chain ends on the first run after playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Continue refreshing while audioService is playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }

            } else {
                // No seek bar
                isProgressEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }

                // Continue refreshing while audioService is playing
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each tick flips the time display between visible and invisible; stopBlinking makes it
     * visible again.
     */
    private BlinkTimer titleBlinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });
    private boolean titleBlinkOn = false;

    // Update the playing position display from the audio service
    private void updateNowPlayingUi() {
        // Updates title, time and buttons from the service only when the service holds this
        // playlist. The title is set only when the title view has not been looked up yet, after
        // onStop or playTrack cleared it. While playing, progressUpdater is scheduled to keep the
        // time moving.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTitleText(String title) {
        // statusText is set before the view lookup, so the text is saved even when the controls
        // are not inflated.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.teldalio.musicradio.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.teldalio.musicradio.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local index moves first so the adapter highlights the row. The item is fetched
            // from the adapter to confirm that the position exists.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view makes updateNowPlayingUi set the title for the new track.
            trackTitleView = null;

            // Bind audio playback service
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Check if audioService is playing this playlist
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Set the ringtone once storage permission is available
    private void setRingtoneWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingPermissionType = position;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission the request stays pending. Either a rationale dialog asks
        // first or the system prompt opens directly, and both use the group as the request code so
        // onRequestPermissionsResult can finish the request. Declining or cancelling the rationale
        // clears the pending request.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Check if we need to show a permission rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(com.teldalio.musicradio.R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio261566.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Ringtone request cancelled
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                };
                showPermissionDialog(msg, clickListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        // Already have permission
        switch (type) {
            case 1:
                // Ringtone
                setRingtone(position, 1);
                break;

            case 2:
                // Notification sound
                setRingtone(position, 2);
                break;

            case 3:
                // Alarm sound
                setRingtone(position, 4);
                break;

            default:
                break;
        }
        // Reset pending ringtone
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Explains the need, then opens the system write-settings page for this package with request
     * code 50; onActivityResult continues the stored request. Declining or cancelling clears it.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingPermissionType = position;
        showPermissionDialog(getString(com.teldalio.musicradio.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which value.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException, so
     * callers must map menu groups to types first.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = com.teldalio.musicradio.R.string.ringtone;
                break;

            case 2:
                resId = com.teldalio.musicradio.R.string.notification_sound;
                break;

            case 4:
                resId = com.teldalio.musicradio.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    private boolean hasPhone() {
        TelephonyManager telMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules one out.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
     * three are empty, then appends a shareable URI after a space. Example: title "Song", no
     * artist, album "LP" and year "1999" give "Song (LP, 1999)"; a title alone gives "Song". With
     * no title, the URI is the label. The result is always passed through the listening_to string.
     */
    private String audioItemLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                label = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(com.teldalio.musicradio.R.string.listening_to, label);
    }

    /**
     * Clears the lookup state at once, then swaps the progress dialog for the result dialog
     * through the handler, as the tag listener does.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus info) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamStatus info) {
        String shoutcastText;
        // StreamStatus.empty() is compared by reference. Only that exact instance counts as "no
        // metadata".
        if (info != null && info != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.online != 0 ? com.teldalio.musicradio.R.string.metadata_status_online
                            : com.teldalio.musicradio.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(com.teldalio.musicradio.R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(com.teldalio.musicradio.R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(com.teldalio.musicradio.R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(com.teldalio.musicradio.R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams give no artist, album or year, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Keep the service playlist's current track when the same playlist was reloaded
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's playlist does not match this screen's but is the same playlist
                // by identity, the loaded copy takes the service's current track. The service's
                // index is kept if its item is the current item; otherwise the current item is
                // searched for by item and then by URI. A playlist of a different identity makes
                // the method return without handing anything over.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded copy takes the service's playback state and then replaces the
                // service's playlist; when the service had no playlist, it gets the loaded one
                // directly.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this playlist; in every other case play shows and pause
        // hides, so exactly one of the two is visible when both exist.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.teldalio.musicradio.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.teldalio.musicradio.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void applyToolbarColor(int color) {
        // -1 takes the text color of the toolbar theme when that attribute resolves; otherwise the
        // previous controlColor stays. controlColorAlt then becomes the theme's accent color, or
        // stays equal to controlColor when there is no toolbar theme.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, com.teldalio.musicradio.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        controlColorAlt = controlColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, com.teldalio.musicradio.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    controlColor);
        }
        // SRC_IN keeps each icon's shape and paints it in the control color.
        ImageView playView = (ImageView) findViewById(com.teldalio.musicradio.R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.teldalio.musicradio.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(com.teldalio.musicradio.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(com.teldalio.musicradio.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(com.teldalio.musicradio.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False for a missing cache service or an empty file name; otherwise the cache service
        // resolves the path, and the file at that path must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static String eventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void stopBlinking() {
        // The view is made visible again because the blinker may have stopped on a hidden tick.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily, since onStop drops it; the time also goes back to 0:00
        // when there is no seek bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.teldalio.musicradio.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Fixed feature switches for this screen: seeking off, progress and now-playing text on,
     * caching off. Because isCacheEnabled returns false, setAutoPlay(isCacheEnabled()) in
     * playerConnection always turns auto-play off.
     */
    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isProgressEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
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

    /**
     * recycler and layoutManager are set in onCreate; playTrack and the receivers read the adapter
     * through recycler and need onCreate to have run first.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate replaces it with the station's default id.
     */
    int accentColor = -1;
}
