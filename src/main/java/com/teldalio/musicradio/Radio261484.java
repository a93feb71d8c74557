/*
 * Shows one radio playlist, lets the user play, download, share or inspect its tracks, and passes
 * each action on to AudioService, AudioCacheService, SetRingtoneService or
 * Radio261484_PlaylistManager as an intent or a direct call. onStart binds AudioService and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so replies from the services reach the activity only between those two calls.
 * The playlist is built from resource arrays, or it is loaded or expanded by the manager, which
 * sends the result back as a broadcast that PlaylistManagerReceiver copies into the field playlist
 * and hands to the bound service. The track-info flow puts the item in pendingItem and shows
 * progress dialog 3, whose preparation starts a lookup task; the result fills the track fields and
 * swaps in detail dialog 2, and the instance bundle keeps that state when the activity is
 * recreated.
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
 * Activity for Radio261484
 */

public class Radio261484 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean featureEnabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The list of tracks; its PlaylistAdapter is created in refreshPlaylistView, and many handlers
     * call notifyDataSetChanged on it to redraw row state.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveListPosition and restoreListPosition can read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set and cleared only by cacheServiceConnection; the code paths that talk to the cache
     * service test cacheService for null instead.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask syncTask;

    /**
     * True when the track arrays say the list must be expanded by the playlist manager; this gates
     * loading in onCreate, saving in onStop and reloading in onRestart, and it is saved in the
     * instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0; both places clear it
     * once they have acted.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Records that the refresh indicator was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the menu item is available.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and restored from the bundle.
     */
    private boolean refreshNeeded;

    /**
     * The item whose track info is being fetched. It is saved under "GettingTrackInfo", so a
     * recreated activity knows a lookup was in progress, and it is cleared when the result is
     * shown or the lookup is cancelled.
     */
    AudioItem pendingItem;
    private TrackInfoLoader pendingTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private MenuItem refreshMenuItem;

    private Playlist playlist;

    /**
     * Both hold -1 when nothing is pending. They keep a context-menu sound action and its playlist
     * index while a permission prompt or the settings screen is away, and onActivityResult and
     * onRequestPermissionsResult read them back.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType; the default
     * applies only before the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Snapshot of the text shown in detail dialog 2. setTrackInfo fills it, onPrepareDialog reads
     * it, and onSaveInstanceState and onCreate carry it across recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;

    /**
     * Inflated in onCreateDialog for dialog 2 and searched again in onPrepareDialog and
     * onSaveInstanceState for its fields and scroll offset.
     */
    private View trackInfoView;
    /**
     * The running track-info lookup, or null. Cancelling the progress dialog, showing the result
     * and onDestroy all clear it.
     */
    TrackInfoTask infoTask;
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's uri by hasNewHtml: when they are equal, dialog 3 shows the
     * item at once with an empty status and starts no network lookup. Volatile because the value
     * can be read outside the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Colours for the player bar: toolbarColor comes from onToolbarSwatchReady, and the defaults
     * of the other two stay in place until applyThemeColors resolves colours from the theme.
     */
    private int toolbarColor;
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * A single Toast is reused by showToast, so a quick series of mode changes replaces the
     * visible text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Receives the bound AudioService, brings the controls up to date, reconciles the activity's
     * playlist with the one the service holds, and then carries out any auto-play asked for before
     * the binding completed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference to the service rather than the service itself, so get()
            // can return null; each later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // This runs before the playlist reconciliation, so the controls reflect the service's
            // current list, whichever list that is.
            refreshPlaybackUi();
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            // If the service already holds a non-empty list equal to ours, the activity adopts the
            // service's instance so both share one cursor and one playback state. Otherwise the
            // service receives the activity's list.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSameAs(serviceList))
                    {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An auto-play track from the launch intent starts only when the service is
                // stopped, or paused on a different list, so a track that is already playing is
                // never restarted. The request is consumed either way.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Reached only when no explicit track was asked for; it plays the first track.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is reset here; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it keeps a direct reference so that download, delete and
     * cancel calls can go to it instead of being sent as startService intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache file is switched to "audio_cache.dat" first, and then the activity's own
            // cache file is preloaded, in that order.
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Radio261484_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // On disconnect, the code clears only the flag and pendingTask; cacheService itself
            // keeps its old reference.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * The Handler is created with the activity on the main thread, so runnables posted from lookup
     * callbacks run where dialogs may be changed.
     */
    private final Handler uiHandler = new Handler();

    /*
     * Context menu group ids.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 3;
    private static final int SHARE_ITEM_TYPE = 4;
    /**
     * onCreateContextMenu adds only the ringtone, notification, alarm, share and track-info
     * groups; onContextItemSelected also handles the download, cache, play, pause, stop and reset
     * groups when a menu item carries those ids.
     */
    private static final int TRACK_INFO_ITEM_TYPE = 6;
    private static final int DOWNLOAD_AND_PLAY_ITEM_TYPE = 11;
    private static final int DOWNLOAD_ITEM_TYPE = 12;
    private static final int CANCEL_CACHE_DOWNLOAD_ITEM_TYPE = 13;
    private static final int PLAY_CACHED_ITEM_TYPE = 14;
    private static final int STREAM_ITEM_TYPE = 15;
    private static final int PAUSE_ITEM_TYPE = 16;
    private static final int STOP_ITEM_TYPE = 17;
    private static final int RESET_ITEM_TYPE = 18;
    private static final int DELETE_FROM_CACHE_ITEM_TYPE = 19;

    /**
     * serviceStarting stays true from bindService until onStop, so onStart and playTrack do not
     * bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /*
     * Menu item enablement
     */
    private boolean ringtoneMenuEnabled = false;
    /**
     * While these three flags are false, onCreateContextMenu adds no ringtone, notification or
     * alarm entries, and onContextItemSelected ignores those groups.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Each tick of BlinkTimer flips the elapsed-time view between visible and invisible, which
     * makes the time blink while playback is paused; stopTimeBlink leaves the view visible.
     */
    private boolean titleBlinkOn = false;
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // The updater reschedules itself only while the service reports that it is playing, so
            // it stops on its own after a pause or a stop.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none to report; the seek bar then
                    // gets -1 and the time label shows "0:00".
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                // When there is no seek bar, only the time label is updated, and the next tick is
                // posted through the time view instead.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private int displayRotation = -1;
    /**
     * -1 until onCreate replaces it with StationNames.getDefaultId; the share actions use it to
     * name the station when there is no track text.
     */
    int themeIndex = -1;

    /**
     * A tap on a row plays that row. A negative index means the adapter had no valid position, and
     * the tap is ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The track index from the launch intent extra "AutoPlayTrack", or -1. The service connection
     * or refreshPlaylistView consumes it once, whichever has both a playlist and a service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Every entry uses the row index as its item id and the action as its group id, which is how
     * onContextItemSelected finds both again. An invalid index produces an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        // A row whose item is null still gets a menu under a generic header, but without the
        // track-info entry.
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_ITEM_TYPE, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio; setRingtoneFromItem checks the same
        // condition again before acting.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(RINGTONE_TYPE, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(NOTIFICATION_TYPE, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(ALARM_TYPE, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(SHARE_ITEM_TYPE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The group id picks the action and the item id is the playlist index. Pause and stop only
     * build an intent here, and that intent is sent after the switch. Handled groups return true,
     * and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Menu items without an item id do not come from this playlist menu, so the base class
        // handles them.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId())
        {
        // On API 23 and above the system setting must be writable first. Without that permission,
        // requestWriteSettings shows a prompt and onActivityResult retries the action.
        case RINGTONE_TYPE:
            if (ringtoneMenuEnabled)
            {
                if (canWriteSettings())
                {
                    setItemAsSound(RINGTONE_TYPE, itemId);
                }
                else
                {
                    requestWriteSettings(RINGTONE_TYPE, itemId);
                }
            }
            break;
        case NOTIFICATION_TYPE:
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                {
                    setItemAsSound(NOTIFICATION_TYPE, itemId);
                }
                else
                {
                    requestWriteSettings(NOTIFICATION_TYPE, itemId);
                }
            }
            break;
        case ALARM_TYPE:
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                {
                    setItemAsSound(ALARM_TYPE, itemId);
                }
                else
                {
                    requestWriteSettings(ALARM_TYPE, itemId);
                }
            }
            break;
        // The share text is built from the selected item; buildNowPlayingText includes the share
        // link when the item has one. If the text comes out empty, the station name is used
        // instead.
        case SHARE_ITEM_TYPE:
            if (shareMenuEnabled)
            {
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0)
                        {
                            text = getString(R.string.listening_to,
                                    StationNames.getName(this, themeIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        int errorMessage = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    int errorMessage = R.string.error_no_playlist;
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
            }
            break;
        // Only records the item and shows progress dialog 3; the lookup itself starts in
        // onPrepareDialog for that dialog.
        case TRACK_INFO_ITEM_TYPE:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        // Builds a play intent for AudioService that the cache service fires after the download
        // finishes. Items that are missing, not downloadable or live streams are skipped, since a
        // live stream has no complete file to fetch.
        case DOWNLOAD_AND_PLAY_ITEM_TYPE:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                {
                    break;
                }
                int requestCode = RequestCodes.next();
                Playlist currentPlaylist = playlist;
                String oldTitle = audioItem.title;
                // The deferred intent carries the track index, the playlist id and the manager's
                // action prefix, so the service can find the right list when the download ends,
                // possibly after this activity has gone.
                Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this,
                        AudioService.class);
                playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null)
                {
                    playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }
                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio261484_PlaylistManager.getActionPrefix());
                if (oldTitle != null && !oldTitle.isEmpty())
                {
                    playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", oldTitle);
                }

                // A second PendingIntent, wrapping a manager LOAD of the saved playlist file, goes
                // along with the play intent. Each PendingIntent gets its own RequestCodes.next()
                // value.
                Intent loadIntent = Radio261484_PlaylistManager.createLoadIntent(this,
                        "Radio261484_playlist.json");
                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, 0));
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                        playIntent, 0);
                // If no PendingIntent can be made, the user sees an error and nothing is
                // downloaded.
                if (playPendingIntent == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    break;
                }
                // When bound, the cache service gets the deferred play intent directly. Otherwise
                // the same request is sent as a DOWNLOAD intent with AUTOPLAY set to true.
                if (cacheService != null)
                {
                    cacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                }
                else
                {
                    Intent intent6 = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent6.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                    intent6.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                    intent6.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(intent6);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
        // A plain download follows the same eligibility rules as download-and-play, but with
        // AUTOPLAY false and no deferred intent.
        case DOWNLOAD_ITEM_TYPE:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null ||
                        !audioItem.isDownloadable() ||
                        audioItem.type.isLiveStream())
                {
                    break;
                }

                if (cacheService != null)
                {
                    cacheService.download(audioItem.uri);
                }
                else
                {
                    Intent intent5 = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent5.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                    intent5.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                    startService(intent5);
                }
            }
            break;
        // When bound, deletion goes straight to the cache service; otherwise it is sent as a
        // DELETE intent naming the item's uri.
        case DELETE_FROM_CACHE_ITEM_TYPE:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.deleteItem(audioItem.uri);
                    }
                    else
                    {
                        Intent intent4 = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                        startService(intent4);
                    }
                }
            }
            break;
        // Cancelling has no intent fallback, so it works only while the cache service is bound.
        case CANCEL_CACHE_DOWNLOAD_ITEM_TYPE:
            if (playlist != null && cacheService != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Both choices go through playTrack; whether a cached file or the stream is used is left
        // to AudioService.
        case PLAY_CACHED_ITEM_TYPE:
        case STREAM_ITEM_TYPE:
            playTrack(itemId);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause, stop and reset act only when the service is playing this same list and the chosen
        // row is its current track; for any other row they do nothing.
        case PAUSE_ITEM_TYPE:
            if (audioService != null && playlist != null)
            {
                boolean enable = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId);
                if (enable)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                }
            }
            break;
        case STOP_ITEM_TYPE:
            if (audioService != null && playlist != null)
            {
                boolean enable = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId);
                if (enable)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                }
            }
            break;
        // Resetting the current track stops playback and sets its saved progress back to 0. For
        // any other row only the progress is reset, which needs the cache service. The list is
        // redrawn whenever one of these happened.
        case RESET_ITEM_TYPE:
        {
            if (audioService != null && playlist != null)
            {
                boolean adapterChanged;
                boolean enable = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId);
                if (enable)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (cacheService != null)
                    {
                        String uri = playlist.getUri(itemId);
                        cacheService.setItemProgress(uri, 0);
                    }
                    adapterChanged = true;
                }
                else if (cacheService != null)
                {
                    adapterChanged = true;
                    String uri = playlist.getUri(itemId);
                    cacheService.setItemProgress(uri, 0);
                }
                else
                {
                    adapterChanged = false;
                }
                if (adapterChanged)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        }
        default:
            return super.onContextItemSelected(item);
        }
        // Only pause and stop set an intent, so the service receives at most one command for each
        // selection.
        if (intent != null)
        {
            startService(intent);
        }

        return true;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage permission is granted.
     * The action type doubles as the permission request code, and the pending fields hold the
     * index until onRequestPermissionsResult returns.
     */
    private void setItemAsSound(int actionType, int itemId)
    {
        pendingPermissionType = actionType;
        pendingItemId = itemId;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission the request is deferred. If Android advises a rationale, a
        // confirm dialog explains it first; otherwise the system prompt appears at once.
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            boolean needsRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (needsRationale)
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK asks for the permission using the saved action type as request
                            // code, so onRequestPermissionsResult can tell the three sound types
                            // apart.
                            ActivityCompat.requestPermissions(Radio261484.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel, or any other button, drops the pending action so a later
                            // permission result cannot act on a stale index.
                            pendingPermissionType = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else
            {
                String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, actionType);
            }
        }
        else
        {
            // Maps the menu action to its RingtoneManager type. Example: ALARM_TYPE (3) becomes
            // RingtoneManager.TYPE_ALARM. Any other value does nothing and only clears the pending
            // fields.
            switch (actionType)
            {
                case RINGTONE_TYPE:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_TYPE:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_TYPE:
                    setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the user to allow this app to change system settings. OK opens the system screen for
     * this package with request code 50, and onActivityResult retries the stored action when it
     * returns.
     */
    private void requestWriteSettings(int actionType, int itemId)
    {
        pendingPermissionType = actionType;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    // The "package:" uri limits the settings screen to this app's entry.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                    startActivityForResult(intent, 50);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingItemId = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The checks run in this order: storage mounted, playlist present, valid index, not a live
     * stream, telephony present for ringtones. The first failure shows a toast and stops; if all
     * pass, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    // A live stream has no fixed file that could serve as a sound, so the toast
                    // names the sound type that was refused.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The result comes back later as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Gives the display name of a RingtoneManager type for the toasts. Any type other than alarm,
     * ringtone or notification throws; setRingtoneFromItem only passes those three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    /**
     * Builds the "listening to" share text. A title takes the form "title (artist, album, year)"
     * with empty parts left out, and a shareable uri is appended after a space. With no title, the
     * uri alone is used. A null item gives an empty text, still wrapped in the listening_to
     * format.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets appear only if at least one detail exists. Example: title "Song",
                // artist "A", no album, year "1999" gives "Song (A, 1999)"; album "B" alone gives
                // "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is known to be non-empty here, so with a shareable uri the result is
                // "title uri" with one space between them.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // A null or empty uri leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Can be called from a lookup callback. The task and pending item are cleared right away, and
     * the dialog swap is posted to the main thread: progress dialog 3 is removed and detail dialog
     * 2 is filled from the new fields.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus status)
    {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog instead of only hiding it, so a
                    // later showDialog(3) builds it again and onPrepareDialog starts a new lookup.
                    removeDialog(3);
                    setTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Copies the item, and the live-stream status if any, into the fields that dialog 2 displays.
     * The song title is added under the item title after a blank line. Example: item "Jazz FM"
     * with song "Blue" gives "Jazz FM", two line breaks, then "Blue".
     */
    private void setTrackInfo(AudioItem item, StreamStatus status)
    {
        String shoutcastText;
        // StreamStatus.empty() is compared by identity as the marker for "no server data". In
        // that case only the item title is shown.
        if (status != null && status != StreamStatus.empty())
        {
            String separator = System.getProperty("line.separator");
            trackTitle = status.getSongTitle().length() > 0
                    ? item.title + separator + separator + status.getSongTitle() : item.title;
            // The status block has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each taken from a string resource and
            // joined with the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(status.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(status.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(status.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
                    .toString();
        }
        else
        {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        // Artist, album and year are the item's tags, if any; onPrepareDialog hides empty ones.
        trackArtist = item.artist;
        trackAlbum = item.album;
        trackYear = item.year;
        trackDescription = item.description;
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; when lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Maps a cache file name to a path through the cache service and checks that the file exists.
     * It is false when the service is unbound or the name is null or empty.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Hands a freshly loaded or expanded list to the service, carrying over the current track and
     * playback state so that playback continues on the new instance. It does nothing without a
     * service or a list.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // The current position has to be moved only when the service still holds a
                // different list that is the same playlist as newList.
                if (!servicePlaylist.matches(playlist))
                {
                    // If the service is playing an unrelated list, it keeps that list and the new
                    // one is not installed.
                    if (!servicePlaylist.isSameAs(newList))
                    {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item being
                    // played. Otherwise the playing item is searched for in newList, first by item
                    // and then by uri, and -1 means it was not found.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currentIndex = newList.indexOf(audioItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newList.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newList's current index unchanged.
                    if (newList.isValidIndex(currentIndex))
                    {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The state is copied whenever the service had a list, even when no index had to
                // be moved.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages show nothing. The first call creates the shared Toast, and each later
     * call only changes its text.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to the activity's list and to the service's list, then stores it
     * under "PLAYLIST_MODE" so later playlists start with it. A null or empty message shows no
     * toast, which is how the options menu changes it silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // commit() writes synchronously, so the stored value is already on disk when this returns.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is told through setRepeatMode and the
     * value is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * A preferences file named after the audio activity rather than this class. Mode 0 is private
     * to the app.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
    }

    /**
     * The shuffle mode comes from the activity's list first, then from the service, and otherwise
     * defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Always returns "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Exactly one of the two buttons is visible at a time. Pause shows only while playing this
     * activity's own list, so playback of another list still offers Play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The view is looked up on first use, and again after onStop clears the other cached views; if
     * the layout lacks it, the call does nothing.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view check so the text survives recreation even when the
     * title view is absent.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Puts the seek bar and the time label back to zero, for example when playback stops.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The blink timer is stopped only when the time view exists, and the view is then made visible
     * because the last tick may have hidden it.
     */
    private void stopTimeBlink()
    {
        if (blinkScheduler != null && currentTimeView != null)
        {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (blinkScheduler != null)
        {
            blinkScheduler.start();
        }
    }

    /**
     * Moves the activity's cursor to index and, when the adapter has an item there and the service
     * exists, gives the list to the service and sends a play command with TRACK_INDEX. If the
     * service is unbound, it binds with the same intent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The cursor moves even when no command is sent, so the list still shows the chosen
            // row as current.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes refreshPlaybackUi look it up again and set it from the
            // service's now-playing text, since it only sets the title when the view field is
            // null.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Attaches or updates the adapter for the current playlist, restores the saved scroll
     * position, and then carries out any pending auto-play as the service connection does.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio261484));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: with autoPlayTrack 2 and a stopped service, track 2 plays and the
                // request is cleared. If the service is paused on this same list, nothing starts
                // but the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With neither kind of auto-play pending, it returns before the reset below, which
                // would make no difference then.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row stored by saveListPosition under "listIndex", or to row 0 when nothing is
     * stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, the playback state and the current track into this
     * activity's own preferences. If no row is fully visible, 0 is stored. It runs from onPause
     * and before a refresh.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's list is the same playlist; every playback-driven
     * UI update depends on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 the system grants the setting at install time, so the check always passes
     * there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
     * loses the ringtone option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Storage is usable only in the fully mounted state; read-only or absent storage returns
     * false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet,
     * progressPending records the request so onCreateOptionsMenu can replay it.
     */
    private void startRefreshIndicator()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu creation will not start
     * the indicator again.
     */
    private void stopRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Runs only while the service plays this list: it sets the time, starts the once-a-second
     * updater if playing, and sets the buttons. The title is filled in only when the title view is
     * not yet cached.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is set only when the view field is null; playTrack and onStop clear
                // that field to force a fresh title.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The updater is started only while playing and with a time view present;
                // progressUpdater then reschedules itself.
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The base class calls this to inflate the shared audio layout; the radio controls are added
     * later from a ViewStub in onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio261484_activity_title);
    }

    /**
     * The parent check uses the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The possible parent activities come from a string-array resource.
     */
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

    /**
     * Request code 50 is the one sent by requestWriteSettings. If the permission is now granted,
     * the stored action is retried, and setItemAsSound then checks storage permission in turn. If
     * it is still refused, the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both pending values must be set; a result that arrives after a cancel finds -1
                // and is ignored.
                if (pendingPermissionType != -1 && pendingItemId != -1)
                {
                    setItemAsSound(pendingPermissionType, pendingItemId);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes are the action types given to requestPermissions. Each grant sets the
     * stored pending index as a sound, and the pending fields are cleared afterwards whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The banner is loaded again into the same content layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * -1 means no background colour was found, so the player bar keeps its colour; the text colour
     * is applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null)
            {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Colours the player controls to match the toolbar. A text colour of -1 is resolved from the
     * toolbar_theme attribute; if that attribute is missing, textColor keeps its previous value.
     * accentColor starts as the text colour and is replaced by the theme accent when the theme
     * resolves.
     */
    private void applyThemeColors(int toolbarTextColor)
    {
        if (toolbarTextColor == -1)
        {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = toolbarTextColor;
            }
        }
        else
        {
            textColor = toolbarTextColor;
        }

        accentColor = textColor;
        int accentIndex = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (accentIndex != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, accentIndex), textColor);
        }

        // Each control is looked up by id and skipped if this layout lacks it; play, pause and
        // stop are tinted with SRC_IN so that only the icon shape takes the colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(textColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the player bar and indicator clicks by view id. Play, pause and stop need a bound
     * service. Prev and next steer the service when it plays this list, and otherwise move only
     * the local cursor.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Play resumes from the list's current index, or from 0 when there is no playlist.
                intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When another list is playing, prev and next only move this list's cursor and redraw
            // the rows; they start no playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new state.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            // A missing playlist or null mode counts as OFF, so the first tap then selects
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons, restores the dialog and indicator state from the
     * bundle, reads any auto-play request, then either starts a manager load or builds the
     * playlist from resources, and finally sets up audio focus, the ad banner and the theme
     * colours.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The local broadcast manager is needed by onStart to register the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio261484_activity_title);

        // NO_ID lets the inflated root keep the id from its own layout; if inflation returns null,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop get this activity as click listener here.
        ImageButton play = this.playButton;
        if (play == null)
        {
            play = (ImageButton) findViewById(R.id.play);
        }
        this.playButton = play;
        if (play != null)
        {
            play.setOnClickListener(this);
        }
        ImageButton pause;
        pause = this.pauseButton;
        if (pause == null)
        {
            pause = (ImageButton) findViewById(R.id.pause);
        }
        this.pauseButton = pause;
        if (pause != null)
        {
            pause.setOnClickListener(this);
        }
        ImageButton stop;
        stop = this.stopButton;
        if (stop == null)
        {
            stop = (ImageButton) findViewById(R.id.stop);
        }
        this.stopButton = stop;
        if (stop != null)
        {
            stop.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        // Rows never change the list's size, so the view skips re-measuring when the adapter
        // changes.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so this always picks the default station on a fresh instance.
        if (themeIndex == -1)
        {
            themeIndex = StationNames.getDefaultId(this);
        }

        boolean gettingTrackInfo;
        // gettingTrackInfo becomes true if the detail dialog was open or a lookup was running, and
        // it later stops the playlist load from using a stale-cache window.
        if (bundle != null)
        {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored title is shown right away; the service broadcasts will replace it
            // later.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent; refreshPlaylistView or the service connection consumes
            // it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track starts off for every launch.
        autoPlayPending = false;
        // While the manager is already loading, no second load is started, and its broadcast will
        // deliver the list.
        if (!Radio261484_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261484_track_types,
                    R.array.Radio261484_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A normal start accepts a saved playlist up to 86,400,000 ms (24 hours) old.
                // During a track-info restore, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A playlist that cannot be expanded is built directly from the four resource
                // arrays, with repeat off and the stored shuffle mode, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261484/radio_playlist_15";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio261484_track_files, R.array.Radio261484_track_titles,
                        R.array.Radio261484_track_descriptions, R.array.Radio261484_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes the flags; after recreation the bundle has already
            // restored them.
            if (bundle == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio261484_track_types, R.array.Radio261484_track_files);
            }
            if (Radio261484_PlaylistManager.isExpanding(this))
            {
                startRefreshIndicator();
            }
        }

        // The volume keys adjust media volume for as long as this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 shows progress during a lookup. Any other id goes
     * to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Both closing paths clear showingTrackInfo, so a recreated activity does
                        // not bring the details back.
                        showingTrackInfo = false;
                    }
                })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            break;
        // Cancelling the progress dialog cancels the running lookup and forgets the pending item,
        // so a late result cannot open the details afterwards.
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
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

    /**
     * For dialog 2, copies the stored fields into the inflated view. For dialog 3, starts the
     * lookup for pendingItem that matches the item type, or closes the dialog if no item is
     * pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Nothing is filled while showingTrackInfo is false, which is the state after the
            // dialog was closed.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title is replaced by the track_has_no_title text.
                    String title = this.trackTitle == null || this.trackTitle.length() <= 0
                            ? getString(R.string.track_has_no_title) : this.trackTitle;
                    textView.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                boolean firstChecked;
                // Artist, album, year, status and description each follow one rule: heading,
                // divider line and text are shown together when the value is non-empty and hidden
                // together otherwise.
                if (this.trackArtist != null && this.trackArtist.length() > 0)
                {
                    firstChecked = true;
                }
                else
                {
                    firstChecked = false;
                }
                if (firstChecked)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                firstChecked = false;
                if (this.trackAlbum != null && this.trackAlbum.length() > 0)
                {
                    firstChecked = true;
                }
                if (firstChecked)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                firstChecked = false;
                if (this.trackYear != null && this.trackYear.length() > 0)
                {
                    firstChecked = true;
                }
                if (firstChecked)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutCastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                firstChecked = false;
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0)
                {
                    firstChecked = true;
                }
                if (firstChecked)
                {
                    if (shoutCastHeading != null)
                    {
                        shoutCastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLine != null)
                    {
                        shoutCastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutCastHeading != null)
                    {
                        shoutCastHeading.setVisibility(View.GONE);
                    }
                    if (shoutCastLine != null)
                    {
                        shoutCastLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                firstChecked = false;
                if (this.trackDescription != null && this.trackDescription.length() > 0)
                {
                    firstChecked = true;
                }
                if (firstChecked)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout through post; only the
                        // description branch does this, because the description is the field long
                        // enough to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The pending item is read once into a final local so that the callbacks below still
            // have it after the field is cleared.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                TrackInfoTask.Listener listener;
                // A live stream whose uri equals lastBadHtml skips the network lookup and shows
                // the item with an empty status at once; any other stream fetches its status with
                // StreamInfoTask2.
                if (item.type.isLiveStream())
                {
                    if (!hasNewHtml(item.uri))
                    {
                        StreamStatus streamStatus = StreamStatus.empty();
                        showTrackInfo(item, streamStatus);
                        return;
                    }
                    else
                    {
                        pendingItem = item;
                        StreamInfoTask2.Listener statusListener = new StreamInfoTask2.Listener()
                        {
                            @Override
                            public void onStreamStatus(StreamStatus status)
                            {
                                showTrackInfo(item, status);
                            }
                        };
                        StreamInfoTask2 liveTask = new StreamInfoTask2(statusListener);
                        infoTask = liveTask;
                        liveTask.execute(new String[] { item.uri });
                    }
                }
                else
                {
                    // Other tracks read their tags; the listener passes a tag-filled copy to
                    // showTrackInfo with no stream status.
                    pendingItem = item;
                    listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year)
                        {
                            // A copy carries the tags, so the playlist item keeps its own title.
                            AudioItem tags = new AudioItem();
                            tags.title = title != null && title.length() > 0 ? title : item.title;
                            tags.album = album;
                            tags.artist = artist;
                            tags.year = year;
                            tags.description = item.description;
                            showTrackInfo(tags, null);
                        }
                    };
                    // Asset tracks are opened from the app assets under the playlist folder, if it
                    // has one. Example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try
                        {
                            String folder;
                            String uri = item.uri;
                            folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                StringBuilder builder = new StringBuilder();
                                uri = builder.append(folder).append("/").append(uri).toString();
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{ afd });
                        }
                        catch (IOException ioe)
                        {
                            // If the asset cannot be opened, the item is still shown, with an
                            // empty status, instead of leaving the progress dialog up.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item,
                                                StreamStatus.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Remaining tracks are passed to StreamInfoTask by uri.
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                }
                return;
            }
            else
            {
                // A progress dialog without a pending item, as after a cancel, is removed through
                // a post.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Keeps the share item as an always-visible action when sharing is enabled. The refresh item
     * is kept only when refreshNeeded is set, and a refresh indicator requested earlier is started
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem share;
        if (shareActionEnabled)
        {
            share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshIndicator clears progressPending once it has expanded the item.
            if (progressPending)
            {
                startRefreshIndicator();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument variant finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the player and list options; handled items return true, and the rest fall through to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            // This item always shows the no_current_track toast; it never scrolls the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The scroll position is saved first, so the list returns there once the expanded playlist
        // arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            // The shuffle items change the mode silently and return false, so the base class also
            // receives them.
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        // The share text prefers the service's now-playing text, unless it equals the no_track
        // text, and appends the current item's shareable uri. Without a service track it uses the
        // list's current item, and without either it uses the station name.
        case R.id.share:
        {
            String text = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += current.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to,
                        StationNames.getName(this, themeIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        }
        default:
            break;
        }
        // The base handler is consulted only when the switch did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row and playback state are saved whenever the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On a restart of an expandable playlist, the manager's stored status decides: EXPANDED
     * triggers a fresh expansion, SAVED reloads the file with the 24-hour window, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio261484_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The keys match the ones onCreate reads. The scroll offset is taken from the live dialog only
     * while it is showing; otherwise the last stored value is not written again.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // The item is written only while a lookup is pending, and its presence makes onCreate
        // treat the restore as an unfinished track-info request.
        if (pendingItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds to AudioService unless a bind is already done or in progress,
     * registers each receiver only if it is not registered yet, and redraws the playback controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            // The bind intent carries the START action; BIND_AUTO_CREATE starts the service if it
            // is not running.
            Intent audioIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter audioBroadcastFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            audioBroadcastFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioBroadcastFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            audioBroadcastFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            audioBroadcastFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            // The DEFAULT category is added to each filter, so the broadcasts must carry that
            // category to match.
            audioBroadcastFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioBroadcastFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.teldalio.musicradio.Radio261484.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.teldalio.musicradio.Radio261484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.teldalio.musicradio.Radio261484.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.teldalio.musicradio.Radio261484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.teldalio.musicradio.Radio261484.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // This runs before any connection callback, so it has an effect only when audioService is
        // left from an earlier start.
        refreshPlaybackUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters the receivers, and drops the cached views. The save is started while
     * the playlist is still set.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Radio261484_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        // The sync task reads this activity's fields from a worker thread, so it is cancelled
        // before those fields go stale.
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // serviceStarting is also cleared so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on the next use, which lets refreshPlaybackUi set a
        // fresh title after the restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * A lookup still running is cancelled so its callback cannot post dialog changes to a
     * destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Asks the manager to load the saved playlist file; maxAgeMillis is sent as MAX_AGE_MILLISECS,
     * and the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261484.PlaylistManager.action.LOAD", null,
                this, Radio261484_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
                "Radio261484_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is given to the manager through the static setCurrentPlaylist before the SAVE
     * intent is sent, so it is in place when the save request goes out.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261484.PlaylistManager.action.SAVE", null, this,
                Radio261484_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
                "Radio261484_playlist.json");
        Radio261484_PlaylistManager.setCurrentPlaylist(
                playlist);

        startService(intent);
    }

    /**
     * Seeds the manager with a named, empty builder playlist that carries the current shuffle
     * mode, then asks it to expand the four resource arrays and save the result afterwards. The
     * refresh indicator runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261484.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio261484_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261484/radio_playlist_15";
        builder.source =
                Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode =
                Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio261484_PlaylistManager.setCurrentPlaylist(
                 builder.build());

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio261484_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio261484_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio261484_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio261484_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME",
                "Radio261484_playlist.json");
        // Because the manager saves after expanding, the EXPANDED handler below does not call
        // savePlaylist again.
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshIndicator();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.teldalio.musicradio.Radio261484.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Measured before the playlist is replaced: it is true when the service has no
                // list or plays the old one, and then the new list is given to the service below.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The new list always starts with repeat OFF and keeps the current shuffle mode.
                Playlist newList = Radio261484_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved again at once; this runs only on the LOADED path.
                    savePlaylist();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.teldalio.musicradio.Radio261484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // If no saved playlist is available, the list is rebuilt through an expansion.
                expandPlaylist();
            }
            else if ("com.teldalio.musicradio.Radio261484.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same installation as for LOADED, but without the save and without the pause
                // blink; the refresh indicator stops even when the manager returned no list.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio261484_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshIndicator();
            }
            else if (!"com.teldalio.musicradio.Radio261484.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.teldalio.musicradio.Radio261484.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws; a
                // missing extra is ignored.
                String statusString = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts in the player bar: state changes set buttons, blink and
     * title, position changes move the seek bar, text changes set the title, and errors replace
     * the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about some other playlist leave this screen unchanged.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing extra makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows the pause button early and clears the time, so the bar looks
                // busy before audio starts.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Stopped clears the title unless it already shows the no_track text.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                // Paused keeps the position on screen and makes it blink until playback resumes or
                // stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                default:
                    break;
                }
                // Every state change also redraws the rows, so the current-row marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position reads as 0 and shows "0:00".
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. While stopped, new non-empty text blanks
                // the title instead, unless the title already shows no_track.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
                return;
            }

            if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.teldalio.musicradio.broadcast.ERROR".equals(action))
            {
                // An error without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        Radio261484 activity;

        /**
         * Runs on a worker thread and calls the cache service directly. It returns true if any
         * item's cache record changed, so onPostExecute redraws only then. Without a playlist or a
         * bound cache service, it returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Storage state and network type are read once for the whole pass.
                boolean storageMounted = isExternalStorageMounted();
                boolean downloadAllowed = NetworkState.isWifi();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // comparison item, so no row here counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled between items, so onStop can end it early.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isItemPresent(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry whose file is missing, or whose storage is
                                // unmounted, loses its pin. An unpinned DOWNLOADED entry is pinned
                                // if its file exists, and otherwise drops back to NONE.
                                if (cacheItem.pinned)
                                {
                                    if (!(storageMounted && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued downloads start only when NetworkState.isWifi() was true
                                // at the start of the pass, and never for live streams.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent))
                                {
                                    // Only the service's current item of this list can stay
                                    // PLAYING or STREAMING; all others become STOPPED.
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service.
                            // When the service is neither playing nor paused, the item is left
                            // unchanged.
                            if (samePlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the pin and download records are reconciled;
                    // play states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isItemPresent(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pinned entry with its file present is skipped without counting
                                // as a change; otherwise its pin is removed.
                                if (cacheItem.pinned)
                                {
                                    if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    // Unpinned entries in any state other than DOWNLOADED are left
                                    // untouched.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageMounted && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean result goes to onPostExecute, which unboxes it.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the worker pass ends; a cancelled task or an unchanged
         * pass leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
