/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, previous and next requests to AudioService as
 * started-service intents. It also binds to that service so it can read the service's current list
 * and state. Playback changes come back as local broadcasts, which AudioServiceReceiver turns into
 * title, time, seek-bar and button updates. PlaylistManagerReceiver swaps in lists that
 * Radio261599_PlaylistManager has loaded or expanded. Binding and receiver registration happen in
 * onStart and are undone in onStop. Context-menu actions set tones, share, download or fetch track
 * info, and any permission step they need is held in pendingRequestCode and pendingRequestArg
 * until it resolves.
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

public class Radio261599 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean debugMode = true;

    /**
     * One static checker is shared by every instance of this screen and is consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Background color of the music controls, taken from the toolbar swatch */
    private int controlsBackgroundColor;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view could not be found. It
     * is saved in the instance state and restored in onCreate. It is also compared with the
     * no_track string to decide whether a stop or a new now-playing text should blank the title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy, so after onStop
     * unbinds it can still refer to the service. Almost every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered. onStart creates and registers it only when it is null,
     * and onStop unregisters it and nulls it, so a restart never registers a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and back to false by the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Filled by cacheServiceConnection. While it is null, the download, delete and
     * download-and-play menu actions fall back to sending intents to AudioCacheService instead of
     * calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The task is cancelled and dropped in onStop, which makes its loops stop early and its
     * onPostExecute skip the list refresh.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * The vertical scroll of the track-info description. It is captured in onSaveInstanceState and
     * replayed by a posted scrollTo in onPrepareDialog. showTrackInfo resets it to 0 for a freshly
     * fetched stream.
     */
    int trackInfoScrollY;
    /**
     * These fields are the track-info dialog contents. A null or empty value hides that row's
     * heading, line and text in onPrepareDialog. All of them go into the instance state, so an
     * open dialog comes back with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched while progress dialog 3 is shown. It is saved as a
     * parcelable so onCreate can tell that a fetch was in flight. Every path that completes, fails
     * or cancels the fetch sets it back to null.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled by the progress dialog's cancel listener and again in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * When a live stream's URI equals this value, hasNewHtml returns false and onPrepareDialog
     * shows the item with an empty status instead of querying the stream. The value is kept in the
     * instance state under its own key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track definitions must be expanded by Radio261599_PlaylistManager rather than
     * built directly. It gates the asynchronous load in onCreate, the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * updateAdapter and onServiceConnected consume this flag: when it is set they play track 0,
     * and they clear it either way. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays the request once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. When it is false, the item is
     * removed and refreshMenuItem stays null, so showRefreshAction can only queue a request.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be considered open. The dialog's OK and cancel handlers clear it.
     * onPrepareDialog fills the dialog only when it is set, and onCreate passes a load age of 0
     * instead of a full day when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultId. It selects the station name
     * used when the share text would otherwise be empty.
     */
    int appId = -1;
    /**
     * The tone action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound,
     * and -1 for none. The same number is used as the requestPermissions request code, which lets
     * onRequestPermissionsResult map a result back to its action.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position that goes with pendingRequestCode. Every path that abandons a request
     * resets both fields to -1 together.
     */
    private int pendingRequestArg = -1;
    private PlayerType preferredPlayerType = PlayerType.STREAM;

    /**
     * The list this screen shows. isPlaybackActive compares it with the service's list to decide
     * whether broadcasts and the prev/next buttons apply here.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingInfoTask;
    /**
     * A single toast reused by showToast, so a new message replaces the text of the old one
     * instead of queuing a second toast.
     */
    private Toast toast = null;

    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * bindPending stops a second bindService call while a bind is still in flight. serviceBound
     * becomes true in onServiceConnected. onStop clears both, but only when the service was bound.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches checked both when the context menu is built and when an item is handled.
     * With a switch off, its entry is not added and its action is ignored. As initialised, only
     * sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item. Otherwise the item is pinned to the
     * toolbar with its icon.
     */
    private boolean shareMenuVisible = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The phase of the paused-time blink, flipped on every tick of blinkTimer.
     */
    private boolean textBlinkOn = false;
    /**
     * Constructed with no Looper argument, so it posts to the thread that created the activity.
     * Task callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The track index from the "AutoPlayTrack" intent extra, with -1 meaning none. It is consumed
     * once, either in onServiceConnected or in updateAdapter, whichever runs with both a list and
     * a service.
     */
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Any other
        // position goes to playTrack.
        if (position < 0) return;

        playTrack(position);

        final String eventName = getEventName();
        final String screenName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) 
    {
        // Every entry uses the list position as its item id and a group id that names the action;
        // onContextItemSelected switches on that group id: 6 info, 1 ringtone, 2 notification
        // sound, 3 alarm sound, 4 share. For an invalid position the menu stays empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a row without one still
                // gets the generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs both the feature switch and a phone radio. The notification and
            // alarm entries need only their own switches.
            if ((ringtoneEnabled) && (hasTelephony())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() 
    {
        return getString(R.string.Radio261599_activity_title);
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

    /** Get the parent class names */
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

    /** Return true if a parent of this activity exists */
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
     * Request code 50 comes back from the system write-settings screen that
     * requestWriteSettingsPermission opens. If the grant is now present, a stored tone action
     * continues into requestRingtonePermission, which still needs the storage permission. On
     * refusal, the pending pair is cleared. The superclass always receives the result as well.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) 
    {
        // If requesting permission for Writing Settings
        if (requestCode == 50) {
            // If permission was granted now try and request permission to write file
            if( canWriteSettings() ) {
                // If there is a write permission request waiting complete it now
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1))
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
            }
            // Request was denied so clear pending actions
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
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
        String eventName = null;
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Restore the current playlist to the service
                    audioService.setPlaylist(playlist);
                    // Play re-sends the whole list and its current index, so the service starts
                    // this screen's list even if it was holding another one. With no playlist,
                    // index 0 is sent.
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    eventName = getEventName();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only while it is playing this list. Otherwise
                // only the local cursor moves and the rows are redrawn, so a later Play starts
                // from the newly selected track.
                if (isPlaybackActive()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {

                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle) {

                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A sequential list turns shuffle on; a shuffled list turns it off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or mode counts as OFF, so the first tap then yields ONE_TRACK.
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

            // If there is an event name for this action report the screen as well
            if ((eventName != null)) {
                final String screenName = getActivityTitleForAnalytics();
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) 
    {
        boolean result = true;
        final int id = item.getItemId();
        // The item id is the list position set in onCreateContextMenu. An id of -1, and any
        // unknown group id, are passed to the superclass.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 6: // Track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            // Showing dialog 3 is what starts the fetch: onPrepareDialog reads
                            // pendingItem and launches the matching task.
                            showDialog(3);
                        }
                    }
                    break;
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if( canWriteSettings() ) {
                            // If the write-settings grant is already held, the flow goes straight
                            // to the storage-permission step. Otherwise the action and position
                            // are stored, and the user is sent to the system settings screen
                            // first, returning with request code 50.
                            requestRingtonePermission(1, id);
                        }
                        else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationSoundEnabled) {
                        if( canWriteSettings() ) {
                            requestRingtonePermission(2, id);
                        }
                        else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmSoundEnabled) {
                        if( canWriteSettings() ) {
                            requestRingtonePermission(3, id);
                        }
                        else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // Get a description of what to share, build the intent with a description of what to share.
                                String stationName = buildListeningText(audioItem);
                                // If the built text is empty, the sentence is rebuilt around the
                                // station name chosen by appId.
                                if (stationName.length() == 0) {
                                    final String appName = StationNames.getName(this, appId);
                                    stationName = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, stationName);
                            } else {
                                final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            // Failed to get a playlist
                            final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only downloadable, non-live items are downloaded. With the cache service bound,
                // the call is made directly; otherwise a DOWNLOAD intent with AUTOPLAY false
                // reaches the service through startService.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Download-and-play prepares a PLAY intent for AudioService with the row's index
                // and the playlist id, and wraps it in a PendingIntent. That PendingIntent is
                // handed to the cache service as its autoplay intent, either by a direct call or
                // in a DOWNLOAD intent with AUTOPLAY true.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            final int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = null;
                            final Playlist playlist = this.playlist;
                            final String title = audioItem.title;

                            final Intent intent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", id);
                            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261599_PlaylistManager.getActionPrefix());

                            if ((title != null) && (!title.isEmpty())) {
                                intent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                            }

                            // A second PendingIntent, wrapping a load request for the saved
                            // playlist file, travels inside the play intent. Each PendingIntent
                            // gets its own request code from RequestCodes.next().
                            final Intent loadIntent = Radio261599_PlaylistManager.createLoadIntent(this, "Radio261599_playlist.json");
                            intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent cacheIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }

                                final String eventName = getEventName();
                                final String screenName = getActivityTitleForAnalytics();
                            } else {
                                final Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                case 19: // Delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 behave identically: both play the selected row.
                case 14:
                case 15: {
                    playTrack(id);

                    final String eventName = getEventName();
                    final String screenName = getActivityTitleForAnalytics();
                    break;
                }
                case 18: // Back to the beginning
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;

                        // A rewind resets the service only when it is playing this list and the
                        // item is its current one. Otherwise only the cached progress is zeroed.
                        final boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                        final boolean availableNow = playlist.isCurrentIndex(id);
                        if ((isCurrentList) && (availableNow)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Playback is stopped before the stored progress is zeroed, and
                            // autoplay is turned off first so the stop does not lead straight into
                            // another track.
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                final String uri = playlist.getUri(id);
                                audioCacheService.setItemProgress(uri, 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            final String uri = playlist.getUri(id);
                            audioCacheService.setItemProgress(uri, 0);
                            changed = true;
                        }

                        // Update the list
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 16: // Pause
                    // Pause and stop act only when the service holds this list and the chosen row
                    // is its current track. On any other row they do nothing.
                    if ((audioService != null) && (playlist != null)) {
                        final boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                        final boolean availableNow = playlist.isCurrentIndex(id);
                        if ((isCurrentList) && (availableNow)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop
                    if ((audioService != null) && (playlist != null)) {
                        final boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                        final boolean availableNow = playlist.isCurrentIndex(id);
                        if ((isCurrentList) && (availableNow)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio261599_activity_title);

        // The stub is replaced by the radio controls layout. View.NO_ID as the inflated id leaves
        // the inflated root with the id from its own layout. If inflation yields nothing, the stub
        // is hidden.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only while their fields are still null. Each found button sends
        // its clicks to onClick.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Get a reference to the recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Tell the android system that each item has a fixed size, this will allow the RecyclerView to optimize itself
        recyclerView.setHasFixedSize(true);

        // Create the layout manager and attach it to the recycler view.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // An appId other than -1 is kept; otherwise the default station id is taken.
        if( appId == -1 ) {
            appId = StationNames.getDefaultId(this);
        }

        boolean loading = false;
        // A restored pendingItem means an info fetch was running when the activity was torn down.
        // Setting loading makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            // Restore the state so it is shown the same as when rotated
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key here must match, character for character, the key written in
            // onSaveInstanceState, or the value comes back as null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loading = true;
            }

            // Get all the required values to reconstitute the Get Track Info Dialog, it will be shown in onPrepareDialog()
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once, so the controls show it before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent used to start this activity if available.
        final Intent intent = getIntent();
        if (intent != null) {
            // The activity may be opened with a specific track number to play added as an extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the PlaylistManager is not loading a playlist, load the playlist now
        if (!Radio261599_PlaylistManager.isLoading(this)) {
            // When the manager is idle, an expandable definition is loaded asynchronously, and the
            // list appears when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives. A fixed definition
            // is built synchronously from the four resource arrays and shown immediately.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261599_track_types, R.array.Radio261599_track_files);
            if( playlistExpandable ) {
                needRefreshAction = true;
                // A normal start accepts a saved list up to 86,400,000 ms (24 hours) old. A
                // recreation with track info open, or with a fetch in flight, passes 0 instead.
                final long maxAge = (!showingTrackInfo && !loading) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            }
            else {
                // Create the playlist from the definition files
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This uses the same name, source, repeat mode and owner as the empty list built
                // in expandPlaylist.
                builder.name = "Radio261599/radio_playlist_7";
                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio261599_track_files,
                        R.array.Radio261599_track_titles, R.array.Radio261599_track_descriptions,
                        R.array.Radio261599_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            // Playlist is loading, if this is not a restart see if the playlist can expand
            if (savedInstanceState == null) {
                // On a first start during a load, expandability is computed here. On a recreation,
                // both flags already came from the saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio261599_track_types, R.array.Radio261599_track_files);
            }

            // If the play list is being expanded, force the progress bar to spin until it completes
            if (Radio261599_PlaylistManager.isExpanding(this)) {
                // While the manager is expanding, the spinner is requested now. If the menu does
                // not exist yet, the request is queued in startProgressWhenReady.
                showRefreshAction();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once here.
        final Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor take its colors from the toolbar theme, until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;
        // Dialog 2 is the track-info view, and dialog 3 is the indeterminate progress dialog shown
        // during a fetch. Every fetch path ends with removeDialog(3), which dismisses the progress
        // dialog and discards it.
        switch (id) {
            case 2: { // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear showingTrackInfo, so a closed dialog is
                                // not saved as open and is not reopened after rotation.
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
            }
            case 3: { // Track info progress
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog abandons only a fetch that is actually
                        // running. The task is cancelled, and both the task and the item are
                        // dropped.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon; when sharing is hidden, the
        // item is removed entirely.
        if (shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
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

        // refreshMenuItem is kept only when the refresh action is wanted. A spinner that was
        // requested before the menu existed starts here.
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Called by the advertising manager when a retry to load ads is being done after a delay */
    @Override
    public void onDelayedAdLoad() 
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Called when the activity is about to be destroyed. */
    @Override
    public void onDestroy()
    {
        // Cancel any pending task to get track info
        if (pendingTask != null) {
            // The info task is cancelled first, so its listener cannot touch dialogs after the
            // activity has gone. The service reference is dropped as well.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /** Called when a menu item has been selected by the user */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expanding, so updateAdapter can restore it
                // when the expanded list arrives.
                saveListState();
                expandPlaylist();

                final String eventName = getEventName();
                final String screenName = getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String textToShare = "";
                // Sharing prefers the service's now-playing text plus a shareable URI. Next comes
                // the playlist's current item, and finally the station name. For example, with
                // now-playing "Song" and a shareable URI, the text becomes the listening_to
                // sentence, a space, and the URI.
                final AudioService audioService = this.audioService;
                if ((audioService != null) && (audioService.hasTrack())) {
                    final String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))) ) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (textToShare.length() > 0) textToShare += " ";
                        textToShare += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Use the current track in the playlist
                    AudioItem audioItem = playlist.getCurrentItem();
                    textToShare = buildListeningText(audioItem);
                }

                if (textToShare.length() == 0) {
                    final String appName = StationNames.getName(this, appId);
                    textToShare = getString(R.string.listening_to, appName);
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Shuffle items return false, so the superclass also receives them. Repeat items do
            // the same when there is no playlist.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            default: {
                result = false;
            }
        }

        // If result is false, the superclass handles the item too, so shuffle and unknown items
        // always reach it.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() { //Called when the activity loses focus

        // Pausing records the scroll position, the playback state and the current track, so
        // restoreListPosition can return to the same place.
        super.onPause();

        // Save lists state when the app is paused
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Only an open dialog with an inflated view is filled. Each of the five rows below
                // is shown or hidden as a whole, depending on whether its text is non-empty.
                if (showingTrackInfo && (trackInfoView != null)) {

                    final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        // Show the artist
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the artist
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        // Show the album
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the album
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        // Show the year
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the year
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        // Show shoutcast info
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the shoutcast
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        // Show the description
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scroll to the last recorded position or 0 if it was not saved.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted rather than applied directly, so it runs
                                // after the new description has been laid out. A restored dialog
                                // therefore lands on its saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        // Hide the description
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Preparing dialog 3 launches the fetch for pendingItem. A live stream gets a status
            // query unless its URI is lastBadHtml. Other items read their tags with StreamInfoTask
            // for non-asset URIs, or with AssetInfoTask for bundled assets. Every branch
            // eventually removes dialog 3.
            case 3: {
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (hasNewHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            // The listener hands the status to showTrackInfo, which posts all
                            // dialog changes to handler.
                            final StreamInfoTask2 metadataTask = new StreamInfoTask2(new StreamInfoTask2.Listener() {
                                @Override
                                public void onStreamStatus(StreamStatus status) {
                                            showTrackInfo(pendingItem, status);
                                }
                            });
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, StreamStatus.empty());
                        }
                    } else {
                        this.pendingItem = pendingItem;
                        final TrackInfoTask.Listener observer = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(String trackName, String albumName, String artist, String pubYear) {
                                            pendingTask = null;
                                            Radio261599.this.pendingItem = null;
                                            removeDialog(3);
                                            // An empty tag title falls back to the playlist title.
                                            // The description always comes from the playlist item,
                                            // and the stream-status row is blanked.
                                            trackInfoTitle = (!trackName.isEmpty()) ? trackName : pendingItem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = albumName;
                                            trackInfoYear = pubYear;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pendingItem.description;
                                            showingTrackInfo = true;
                                            showDialog(2);
                            }
                        };

                        // Items that are not assets are read from their URI
                        if (!pendingItem.isAsset()) {
                            final StreamInfoTask task = new StreamInfoTask(observer);
                            pendingTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            final AssetInfoTask task = new AssetInfoTask(observer);
                            pendingTask = task;
                            try {
                                // An asset is opened relative to the playlist folder when that
                                // folder is non-empty. For example, folder "music" and uri "a.mp3"
                                // open "music/a.mp3".
                                String fileToOpen = pendingItem.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    fileToOpen = folder + "/" + fileToOpen;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(fileToOpen);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch is abandoned.
                                // Removing the dialog and resetting the title are posted, so they
                                // run after onPrepareDialog has returned rather than during it.
                                e.printStackTrace();

                                pendingTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            final String title = (pendingItem.title != null) ? pendingItem.title : getString(R.string.no_track);
                                            setTrackTitle(title);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                else {
                    // With nothing to fetch, the progress dialog is removed on the next message
                    // loop pass, and the title shows no_track.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                setTrackTitle(getString(R.string.no_track));
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) 
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) 
    {
        // Codes 1 to 3 are the tone actions, and a grant sends the stored position with the
        // matching RingtoneManager type. Whatever the outcome, the pending pair is cleared at the
        // end, so a denial simply drops the request.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendRingtoneIntent(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are re-checked on return. The manager's saved status decides what
        // happens next.
        if (playlistExpandable) {
            AdManager.refresh();

            // Determine whether the playlist can be loaded, needs to be expanded, or if it does not need to be loaded.
            final PlaylistStatus status = Radio261599_PlaylistManager.readStatus(this);
            // EXPANDED re-runs the expansion, and SAVED reloads the file with the same 24-hour
            // limit used in onCreate. Any other status leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Retain instance for orientation changes
    @Override
    public Object onRetainCustomNonConfigurationInstance() 
    {
        // The flag is raised just before a configuration change, and the next onPause lowers it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when present, so a missing key tells onCreate that no fetch
        // was running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save the last bad HTML separately so it can persist even when the track info is closed
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the last captured trackInfoScrollY is not re-saved.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The dialog text is saved even when the dialog is closed, so a fetch that finishes during
        // recreation still has its fields.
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

    /** Called when the activity is becoming visible to the user. */
    @Override
    public void onStart()
    {
        super.onStart();

        // The preferred player type is re-read on every start, so a settings change takes effect
        // when the user returns.
        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // The bind uses BIND_AUTO_CREATE, which creates the service if it is not running. The
        // START intent carries player type 3.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // All three receivers are local-broadcast receivers with CATEGORY_DEFAULT filters.
            // Each is registered only when its field is null.
            final IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // If the service reference survived a stop, the controls are refreshed now, without
        // waiting for the reconnect.
        updatePlaybackUi();
    }

    /** Called when the activity is no longer visible to the user */
    @Override
    public void onStop()
    {
        super.onStop();

        // If the playlist can expand and it is not being saved by the manager then save it now
        if (playlistExpandable) {
            // Unless the manager is already writing the file, the current list is saved here.
            if (!Radio261599_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // Only a bound connection is unbound. bindPending is cleared together with serviceBound,
        // so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached title view makes the next updatePlaybackUi rewrite the title,
        // because it does so only while that field is null. The seek bar is looked up again in the
        // same lazy way.
        trackTitleView = null;
        seekBar = null;

        // Collapsing the spinner also clears any queued spinner request.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int accentColor)
    {
        // A color of -1 leaves the controls background unchanged. The accent is always passed on,
        // and a -1 accent makes applyThemeColor fall back to the theme.
        if ( color != -1 ) {
            this.controlsBackgroundColor = color;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Applies the given text color, or the toolbar theme's color when it is -1, to the music controls */
    private void applyThemeColor(int textColor )
    {
        // For -1, the text color comes from the toolbar theme. If the theme attribute cannot be
        // resolved, the previous this.textColor is kept.
        if ( textColor == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // The accent starts as the text color and is replaced by the theme's accent when the theme
        // resolves, with the text color as that lookup's fallback.
        this.accentColor = this.textColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), this.textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, so only their shapes take the
        // text color. The title and time views get the same color as text.
        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.textColor);
        }
        final ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read from the binder's serviceRef. A null result leaves audioService
            // null, and the null checks below then skip the setup.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed as soon as the service is known.
            updatePlaybackUi();

            // If playback is paused, blink the current time
            if ((audioService != null) && (isPlaybackActive()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                // If an existing playlist exists in the service, use it, otherwise use the new one
                final Playlist existingPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that isSameAs this one, the screen
                // adopts the service's instance, so both share the current index and state. A
                // different list is left alone. An empty or missing service list is replaced by
                // this screen's list with autoplay off.
                if ((existingPlaylist != null) && (existingPlaylist.size() != 0)) {
                    // If the existing playlist is similar, change to it, otherwise ignore it
                    if (playlist.isSameAs(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update the track list
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    // The existing playlist is empty, so set the new one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A requested track plays only when the service is stopped, or paused on another
                // list. For example, AutoPlayTrack 2 plays track 2 from a stopped service but is
                // dropped while anything is playing. In both cases the request is consumed.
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
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Fills audioCacheService on connect. Until then, cache actions fall back to intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261599_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingInfoTask = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Ignore broadcasts if this activity's playlist is not the one being played
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                final int playerTypeId = intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // valueOf rejects any other string with an exception.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Playing refreshes the controls and shows pause. It also stops any blink left
                    // over from a pause.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Stopped: {
                        // Stopped resets the seek bar and the time to 0:00, finding the seek bar
                        // first if it has not been looked up.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the displayed title unless it already shows that there is no track
                        if (statusText != null) {
                            // A stop blanks the title, except when it already shows no_track.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // Preparing already counts as playing for the buttons, so pause is shown while
                    // the track loads. Progress restarts at 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the rows, including states with no case of their own.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is always written to the time text. The seek bar is updated only if
                // it has already been looked up.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text that arrives while the
                // service is stopped blanks the title instead, unless the title already reads
                // no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // While stopped, clear the title unless it shows that there is no track
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, and its message replaces the title.
                // TRACK_CHANGED and unknown actions change nothing.
                final String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ( !"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.teldalio.musicradio.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // This is computed before the field is replaced. It is true when the service has
                // no list or holds one that isSameAs the outgoing list, in which case the service
                // is moved onto the loaded list below.
                final boolean playlistWasInService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                // The loaded list gets repeat OFF and the shuffle mode read from the outgoing
                // list, or from the service, before the field is reassigned.
                final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                final Playlist currentPlaylist = Radio261599_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The order matters: the service takes the list and its current track first,
                    // then the rows are rebuilt and the scroll restored, and finally the list is
                    // written back through the manager.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();

                    // If the existing service was using the unexpanded playlist, switch to the loaded one
                    if (playlistWasInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // If playback is paused, blink the current time
                    if ((audioService != null) && (isPlaybackActive()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist was not loaded then expand and save it
                expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // An expansion result is handled like a load, except that it is not re-saved here,
                // and the spinner is hidden afterwards even if no list came back.
                final boolean playlistWasInService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

                final Playlist currentPlaylist = Radio261599_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    // If the existing service was using the non expanded playlist then update it now
                    if (playlistWasInService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Now that the play list has been expanded hide the refresh progress
                hideRefreshAction();
            } else if (!"com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.teldalio.musicradio.Radio261599.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect: it stops the spinner.
                final String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (status != null ) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback state, on a worker thread. It returns whether any record changed, so onPostExecute
     * can redraw the list. activity must be assigned before execute, because doInBackground
     * dereferences it straight away. Both loops check isCancelled on every item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio261599 activity;
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Queued items start downloading only when the device is on wifi.
                final boolean wifi = NetworkState.isWifi();

                // If the current playlist is in the service, use the current item for reference
                // Otherwise use an empty reference.
                if (activity.audioService != null) {

                    final boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int playlistSize = activity.playlist.size();
                    for (int index = 0; ((index < playlistSize) && (!isCancelled())); index++) {
                        final AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.isItemPresent(uri)) {
                                final CacheItem item = activity.audioCacheService.getItem(uri);

                                // A pinned record whose file has vanished loses its flag. An
                                // unpinned DOWNLOADED record is flagged if its file exists and is
                                // reset to NONE if it does not, and either outcome counts as a
                                // change.
                                if (item.pinned) {
                                    // Ensure that the item is actually in the cache
                                    if (!activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the item exists then ensure it is marked downloaded
                                    if (activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The current state of the item
                                final CacheItem.CacheState state = item.state;

                                // For example, a QUEUED record on wifi for a downloadable file is
                                // downloaded, while the same record for a live stream is skipped.
                                if ((wifi) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // If the item is marked as playing or streaming but is not the current track change the state to stopped.
                                    if ((!isCurrentList) || (!isCurrentTrack)) {
                                        // A record still marked PLAYING or STREAMING that is not
                                        // the service's current track on this list is set to
                                        // STOPPED.
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Now update the current item state
                            if ((isCurrentList) && (isCurrentTrack)) {
                                // The current track of the active list is marked STREAMING or
                                // PLAYING while it plays, and PAUSED while it is paused. A stopped
                                // service leaves the record as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; no playback state is touched.
                    final int playlistSize = activity.playlist.size();
                    for (int index = 0; (index < playlistSize) && (!isCancelled()); index++) {
                        final AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.audioCacheService.isItemPresent(uri)) {
                                final CacheItem item = activity.audioCacheService.getItem(uri);

                                boolean updateItem = false;
                                if (item.pinned) {
                                    // Ensure that the item is actually in the cache
                                    if (!activity.cachedFileExists(item.fileName)) {
                                        updateItem = true;
                                        activity.audioCacheService.setItemFlag(uri, false);
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        updateItem = true;

                                        // If the item exists then ensure it is marked downloaded
                                        if (activity.cachedFileExists(item.fileName)) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE );
                                        }
                                    }
                                }

                                if (updateItem)
                                    changed = true;
                            }
                        }
                    }
                }
            }
            else if( activity.playlist != null )
            {
                final AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // The list is redrawn only when the pass completed and changed at least one record.
            boolean changed = (Boolean)result;
            if (( !isCancelled() ) && (changed) && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Blinks the current time while playback is paused */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks are ignored until the time view has been looked up, and each tick flips its
            // visibility. stopBlinking forces it back to visible.
            if (currentTimeView != null) {
                if (textBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself every 1000 ms, but only while the service
     * reports playing, so the loop ends on its own after a pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    //======================================================================================
    // Private Methods
    //======================================================================================

    private void requestWriteSettingsPermission(final int action, final int id ) {
        // Save the request so it can be completed when the permission is granted
        pendingRequestCode = action;
        pendingRequestArg = id;

        // The user confirms first. OK opens the system write-settings screen for this package with
        // request code 50, which onActivityResult handles. Cancel, back, or any other button
        // clears the pending pair.
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Ask the user to grant permission
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI must name this app's package, or the settings screen
                            // would manage a different app.
                            intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            // User canceled the request, so cancel any pending requests
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                        default: {
                            // User canceled the request, so cancel any pending requests
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // User canceled the request, so cancel any pending requests
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime write-settings grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void startPlaylistLoad(final long maxAgeInMillis) {
        // The manager receives the JSON file name and maxAgeInMillis. PlaylistManagerReceiver
        // adopts the list on PLAYLIST_LOADED and expands it on PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.teldalio.musicradio.Radio261599.PlaylistManager.action.LOAD", null, this, Radio261599_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261599_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    private void sendRingtoneIntent(final int position, final int ringtoneType) {
        // The checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // item, and for TYPE_RINGTONE only, telephony. Each failure shows its own toast. A
        // notification or alarm sound can still be set on a device without a phone radio.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Do not allow live streams to be converted to a ringtone, notification sound, or alarm sound
                    if (audioItem.type.isLiveStream() == false) {
                        // Only a telephone device can support a ringtone
                        if ((hasTelephony()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // The item, the playlist folder and the tone type go to
                            // SetRingtoneService, and its outcome comes back as RINGTONE_SET or
                            // ERROR broadcasts.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only when the storage state is exactly MEDIA_MOUNTED; read-only media counts as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void savePlaylist() {

        // Save the new playlist
        final Intent intent = new Intent("com.teldalio.musicradio.Radio261599.PlaylistManager.action.SAVE", null, this, Radio261599_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261599_playlist.json");
        // The intent carries only the file name, so the list itself is handed over through
        // setCurrentPlaylist before the service starts.
        Radio261599_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    /** Hands the given playlist to the service, keeping the service's current track selected */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // With no service or no new list, nothing happens. A service with no list simply receives
        // newPlaylist.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service list that matches this.playlist is replaced without re-indexing. A
                    // service list that is not the same list as newPlaylist makes the method
                    // return, leaving the service untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 4, but the item there is not its current
                    // item (or the index is -1). The current item is then searched for in
                    // newPlaylist, first by object and then by URI. If it is found at 7,
                    // newPlaylist's current index becomes 7; if it is not found, the index stays
                    // as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the handover.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cachedFileExists(final String fileName) {
        // False for a null or empty name, or an unbound cache service. Otherwise the answer
        // depends on whether the path the service maps the name to exists.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void updateAdapter() {

        // Before onCreate has found the RecyclerView there is nothing to update.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter, with this activity as its click, item and
        // context-menu listener. Later calls keep the adapter and only swap its list.
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio261599);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last scroll position if one was recorded
        restoreListPosition();

        // Apply an autoplay request that was made before the playlist was available
        if ((playlist != null) && (audioService != null)) {
            // A requested track plays only if the service is stopped, or if it is paused on a
            // different list. In both cases the request is consumed.
            if (autoPlayTrack >= 0) {
                // togglePlayer is true when the service already holds this list. A pause on this
                // list therefore keeps the requested track from interrupting it.
                boolean playSpecifiedTrack = false;
                final boolean togglePlayer = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playSpecifiedTrack = true;
                } else if ((audioService.isPaused()) && (!togglePlayer)) {
                    playSpecifiedTrack = true;
                }

                if (playSpecifiedTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playFirstTrack = false;
                final boolean togglePlayer = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playFirstTrack = true;
                } else if ((audioService.isPaused()) && (!togglePlayer)) {
                    playFirstTrack = true;
                }
                if (playFirstTrack) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void playTrack(final int position) {

        // The current index is set first, then the item is read back through the adapter. If the
        // adapter has no item for the position, nothing is sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                // Restore the current playlist to the service
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Autoplay is turned off before the explicit PLAY intent is sent, which carries
                // the chosen index.
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
                startService(intent);

                // Clear the track title view so the forced update in updatePlaybackUi() will restore the correct title.
                trackTitleView = null;

                // When not bound, the same PLAY intent is used to bind, and onServiceConnected
                // refreshes the controls later. When bound, they are refreshed now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void updatePlaybackUi() {

        // Nothing is updated unless the service is playing this screen's list.
        if ((audioService != null) && (isPlaybackActive())) {

            if (audioService.hasTrack()) {
                // The title is rewritten only when the cached view is null. playTrack and onStop
                // clear that field to force the rewrite.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                if (position != -1) {

                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                // The position loop is started only while playing, and only once the time view is
                // known, because it posts on that view.
                if ((audioService.isPlaying()) && (currentTimeView != null)) {
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Play is shown unless this screen's list is the one actually playing, and pause takes the
        // opposite state. For example, if the service plays another list, isPlaying is true, but
        // play stays visible here.
        final boolean playShouldBeVisible = !(isPlaying && isPlaybackActive());

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (playShouldBeVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playShouldBeVisible) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopBlinking() {
        // Stopping the blink leaves the time visible, even if the last tick had hidden it.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The playlist, then the service, then SEQUENTIAL gives the result.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // Example: with no list yet but a bound service, the service's shuffle mode decides.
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

    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {

        // The mode is set on this list and on the service's list, which may be a different object.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // If the playlist is active also update the service.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // The mode is saved under PLAYLIST_MODE with commit, which writes synchronously before
        // returning.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show a toast if requested
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {

        // The service is told through setRepeatMode, while this list's field is set directly. The
        // mode is then stored under REPEAT_MODE.
        final AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        final Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a toast if requested
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed file name is used here instead of getPreferences, so these modes are stored
        // apart from the per-activity list state written by saveListState.
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setTrackTitle(final String title) {
        // Save the title so it can be restored when the activity is recreated
        statusText = title;
        // The view is looked up lazily. onStop nulls the field, so the next call looks it up
        // again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        // The view is looked up lazily. blinkTimer and positionUpdater act only once this field
        // has been set.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void saveListState() 
    {
        final LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            // The first fully visible row is saved, not the first partly visible one.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, for example in an empty list, 0 is stored.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    // Save the index of the first item that is fully visible to the user so it can be restored if the the list comes up again.
                    editor.putInt("listIndex", index);

                    // Save the current playing and track state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() 
    {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the list scrolls to the top.
            final int index = prefs.getInt("listIndex", 0);

            // Restore the last track list scroll position if supplied.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void expandPlaylist() {

        // The intent uses the application context as its Context, and the manager's result arrives
        // as PLAYLIST_EXPANDED or ERROR.
        final Intent intent = new Intent("com.teldalio.musicradio.Radio261599.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio261599_PlaylistManager.class);

        // Create an empty playlist that the manager will expand
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261599/radio_playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // An empty list with the screen's name and modes is handed to the manager, which fills it
        // from the resource arrays named below.
        Radio261599_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261599_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261599_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261599_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261599_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261599_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager is asked to write the expanded list to the
        // same JSON file that startPlaylistLoad later reads.
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the progress menu icon while the list is expanding
        showRefreshAction();
    }

    private void showRefreshAction() {
        // If the menu item does not exist yet, the request is remembered in
        // startProgressWhenReady, and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // The queued request is cleared even without a menu item, so a spinner cannot appear after
        // its work has finished.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isPlaybackActive() {
        // True only when the service holds a list that isSameAs this screen's list. Broadcasts and
        // prev/next use it to ignore playback of other lists.
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private String buildListeningText(final AudioItem audioItem) {
        // For example, title "Song", album "A" and year "Y" give "Song (A, Y)", while artist "B"
        // alone gives "Song (B)". A shareable URI is appended after a space. Without a title, only
        // the URI is used.
        String text = "";

        // Use the title, followed by any album, artist and year, and the URI for streams
        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
            text = audioItem.title;

            // Add the album, artist, or the year if any are provided
            {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;

                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
            }

            // Add the URL if it is a stream
            if (audioItem.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.uri;
            }
        } // Otherwise just show the URI
        else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
            text += audioItem.uri;
        }

        // The text is always wrapped in the listening_to string, so even a null item yields that
        // sentence with an empty argument.
        return getString(R.string.listening_to, text);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Otherwise any phone type except
        // PHONE_TYPE_NONE does.
        final boolean hasTelephony = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private String getRingtoneTypeName(final int ringtoneType) 
    {
        String ringtoneTypeName;
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneTypeName;
    }

    private void requestRingtonePermission(final int ringtoneAction, final int position) {

        // Save the request so if the permission is not granted the request can be canceled; also
        // so it can be completed when the permission is granted
        pendingRequestCode = ringtoneAction;
        pendingRequestArg = position;

        // This is the second step of setting a tone, after write settings: it needs
        // WRITE_EXTERNAL_STORAGE. When the system asks for a rationale, a confirm dialog comes
        // first; otherwise the permission is requested directly. Either way the grant arrives in
        // onRequestPermissionsResult with the action as its request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // On OK, the stored pendingRequestCode becomes the request code. Any other choice,
                // or backing out, abandons the request.
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Ask the user to grant permission
                                    ActivityCompat.requestPermissions(Radio261599.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // User canceled the request, so cancel any pending requests
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                                }
                                default: {
                                    // User canceled the request, so cancel any pending requests
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // User canceled the request, so cancel any pending requests
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneAction);
            }
        } else {
            // Permission is already granted, so do the requested operation
            switch (ringtoneAction) {
                case 1: {
                    sendRingtoneIntent(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    sendRingtoneIntent(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    sendRingtoneIntent(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }

            // Once the tone has been handled directly, the pending pair is cleared.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private boolean hasNewHtml(final String uri) {
        // True for a non-null URI that differs from lastBadHtml. A null lastBadHtml matches no
        // URI.
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    private void showToast(final String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            // The toast is created once with empty text, and later calls only change its text
            // before showing it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        // The pending fetch is cleared immediately, but the dialog work is posted to handler, so
        // it runs on the thread that owns the activity's views.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the track info progress dialog
                    removeDialog(3);

                    // A null status, or the StreamStatus.empty() instance (compared with ==),
                    // shows just the item title. Otherwise the song title is added after a blank
                    // line, and five lines of online state, listener counts and bitrate fill the
                    // status row.
                    if (( status == null ) || (status == StreamStatus.empty()) ) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newline = System.getProperty("line.separator");
                        trackInfoTitle = (status.getSongTitle().length() > 0) ? item.title + newline + newline + status.getSongTitle() : item.title;
                        trackInfoShoutcast = getString((status.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                            + getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, status.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, status.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, status.bitrate);
                    }

                    // A stream status carries no tag data, so artist, album and year are blanked
                    // and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the track info dialog
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void showConfirmDialog(final String message,
                                    final DialogInterface.OnClickListener clickListener,
                                    final DialogInterface.OnCancelListener cancelListener ) {
        // OK and Cancel share one click listener, which tells them apart by its which argument.
        // Back or a touch outside goes to the cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
}
