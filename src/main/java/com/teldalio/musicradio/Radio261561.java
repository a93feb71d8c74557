/*
 * Shows one station's playlist in a RecyclerView and drives a separately bound AudioService with
 * intents for play, pause, stop, previous and next. When the track resources are expandable,
 * Radio261561_PlaylistManager loads or expands the playlist and reports back by local broadcast;
 * otherwise the list is built at once from resource arrays. AudioServiceReceiver updates the
 * title, time, seek bar and play/pause buttons, but only while the service holds this same
 * playlist, as isPlayingThisPlaylist checks. Each row's context menu offers track info, sharing,
 * and setting a ringtone, notification or alarm sound through a write-settings then storage
 * permission chain tracked by pendingRequestCode and pendingTrackIndex. Binding and receiver
 * registration happen in onStart and are undone in onStop, so most members check the service and
 * views for null first.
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
 * Activity to play a station
 */
public class Radio261561 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Background colour of the music controls bar, taken from onToolbarSwatchReady whenever the
     * swatch colour is not -1.
     */
    private int toolbarColor;
    /**
     * Sentinel -1 means not yet resolved; onCreate fills it from StationNames.getDefaultId, and
     * both share paths pass it to StationNames.getName for the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Tint for the play, pause and stop icons and for the title and time text; applyThemeColor
     * overwrites this start value.
     */
    private int textColor = -536870913;
    /**
     * Set by applyThemeColor to the toolbar theme's accent colour for textColor, or to textColor
     * itself when the theme attribute is not found.
     */
    private int contrastColor = -536870913;
    /**
     * View of the track info dialog, inflated once in onCreateDialog and looked up again in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog: saved while it is showing, put back through a posted
     * scrollTo, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by fillTrackInfo, kept across recreation in the saved
     * state, and drawn by onPrepareDialog; a null or empty one hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3; a non-null value is saved, so
     * after recreation the playlist is loaded at once.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status came back null or empty; hasNewHtml uses it to skip
     * fetching that stream again, and volatile makes a write from the status callback visible to
     * other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them, which turns on the
     * refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and onServiceConnected start track 0 once and then clear it; onCreate
     * resets it to false.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until the menu is built with needRefreshAction set;
     * showRefreshAction expands its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * replay it; also kept in the saved state.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown; onPrepareDialog leaves the dialog unfilled
     * when it is false.
     */
    boolean showingTrackInfo;
    /**
     * The playlist on screen; it may be swapped for the service's own instance or the one the
     * playlist manager produced.
     */
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader pendingLoader;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; callers check it for
     * null because binding is asynchronous.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A pending request code of 1, 2 or 3 stands for ringtone, notification or alarm; -1 in both
     * pending fields means no request is in flight.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast so a new message replaces the old text instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Display rotation read in onCreate from the window manager's default display, -1 if no
     * display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track to play from the starting intent's AutoPlayTrack extra; -1 means none, and it is
     * consumed once by refreshList or onServiceConnected.
     */
    private int autoPlayIndex = -1;
    /**
     * Last text passed to setTrackTitle, saved and restored so the title survives recreation and
     * compared with R.string.no_track when playback stops.
     */
    private String statusText;

    /**
     * One static checker shared by all instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text "title (album, artist, year) uri" from whichever parts are
     * non-empty. For example, title "T" with only artist "A" gives "T (A)". With no title, only
     * the uri is used. A null item gives an empty part. The result is always passed through
     * R.string.listening_to.
     */
    private String buildListeningText(final AudioItem audioItem) {
        // With a null item, or one with no title and an empty uri, the part stays empty and
        // listening_to is given an empty argument.
        String listening = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String shoutcast = audioItem.year;
                // Each tag counts only when non-null and non-empty; for example title "T", empty
                // album, artist "A" and year "Y" gives "T (A, Y)".
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasShoutcast = ((shoutcast != null) && (shoutcast.length() > 0));
                listening = title;
                // The parentheses are added only if at least one tag is present, and the tags join
                // with ", " in album, artist, year order.
                if (hasAlbum || hasArtist || hasShoutcast) {
                    listening += " (";
                    if (hasAlbum) {
                        listening += album;
                        if (hasArtist) {
                            listening += ", " + artist;
                        }
                        if (hasShoutcast) {
                            listening += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        listening += artist;

                        if (hasShoutcast) {
                            listening += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        listening += shoutcast;
                    }
                    listening += ")";
                }

                // A shareable uri follows the text after one space, so "T (A)" with a uri becomes
                // "T (A) " followed by that uri.
                if (audioItem.hasShareableUri() && listening.length() > 0) {
                    listening += " ";
                }
                if (audioItem.hasShareableUri()) {
                    listening += audioItem.uri;
                }

            } else {
                // Without a title only the uri is used, and it is added even when hasShareableUri
                // would say no.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    listening = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, listening);
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored so playTrack never
        // gets -1.
        if (position < 0) {
            return;
        }
        playTrack(position);

        final String eventName = getEventName();
        final String activityName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final int position) {
        // Each entry carries the row position as its item id and the action as its group id, which
        // onContextItemSelected reads back; an invalid position builds no menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Group 6 is only added for a real item, since the info fetch needs its uri and
                // type.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a device with a phone radio;
            // notification, alarm and share depend only on their flags.
            if (ringtoneEnabled && isCellularPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261561_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private boolean hasNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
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
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 comes back from the system write-settings screen opened by
        // requestWriteSettingsPermission.
        if (requestCode == 50) {
            // If the permission was granted and a request is pending, the chain goes on to the
            // storage permission step with the saved action and row; if not, the pending pair is
            // cleared.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Radio261561.super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play, pause and stop do nothing until the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist first so the play intent's track index refers
                    // to it; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    final String eventName = getEventName();
                    final String activityName = getActivityTitleForAnalytics();
                } else {
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                } else {
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                } else {
                    return;
                }
            } else if (id == R.id.prev) {
                // When the service holds another playlist, previous and next only move this
                // playlist's cursor and redraw; otherwise the action goes to the service.
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.next) {
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getPlaybackMode reports.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
                // counts as OFF, so the tap sets ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu item id carries the list position, and the group id carries the action. Groups 1 to
     * 4 and 6 come from onCreateContextMenu. Any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int position = item.getItemId();
        // An item id of -1 carries no row, so it goes straight to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                // With write-settings access the storage step runs now; without it the settings
                // screen is asked for first and onActivityResult resumes with the same action and
                // row.
                case 1: { // ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                // Showing progress dialog 3 starts the fetch, because onPrepareDialog reads
                // trackInfoItem and launches the task.
                case 6: { // track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 2: { // notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case 3: { // alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                // If the built text is empty, the station name from StationNames is shared
                // instead; a missing playlist or item shows a toast and shares nothing.
                case 4: { // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listening = buildListeningText(audioItem);
                                if (listening.length() == 0) {
                                    listening = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", listening);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Group 11 downloads a non-live downloadable item and plays it once the download
                // finishes.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final String uri = audioItem.uri;
                            // Two separate codes from RequestCodes.next keep the load
                            // PendingIntent and the play PendingIntent from being matched as one.
                            final int requestCode = RequestCodes.next();
                            final Playlist tmpPlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent intent2 = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                            intent2.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
                            intent2.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                            if (tmpPlaylist != null) {
                                intent2.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", tmpPlaylist.id);
                            }
                            intent2.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261561_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent2.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                            }
                            // The load intent lets the service reload this playlist's saved file
                            // before it plays the given index.
                            final Intent serviceIntent = Radio261561_PlaylistManager.createLoadIntent(this, "Radio261561" + "_playlist.json");
                            final PendingIntent pendingIntent = PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0);
                            intent2.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
                            final PendingIntent pendingIntent2 = PendingIntent.getService(this, requestCode, intent2, 0);
                            if (pendingIntent2 != null) {
                                // A bound cache service gets the call directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same play
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadItem(uri, false, true, pendingIntent2);
                                } else {
                                    final Intent intent3 = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.teldalio.musicradio.extra.FROM_URI", uri);
                                    intent3.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                    intent3.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingIntent2);
                                    startService(intent3);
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

                // Group 12 downloads without playing, either through the bound cache service or
                // through a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                final Intent downloadIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Group 13 cancels a download only through a bound cache service.
                case 13: {
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause is sent only if the service holds this playlist and the row is its current
                // track; the method returns right after.
                case 16: {
                    if (audioService != null && playlist != null) {
                        final boolean groupMatches = playlist.isSameAs(audioService.getPlaylist());
                        final boolean refreshNeeded = groupMatches && playlist.isCurrentIndex(position);
                        if (refreshNeeded) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent intent4 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent4);
                            return true;
                        }
                        break;
                    } else {
                        break;
                    }
                }

                // Stop follows the same rule as pause: only for this playlist's current track.
                case 17: {
                    if (audioService != null && playlist != null) {
                        final boolean groupMatches = playlist.isSameAs(audioService.getPlaylist());
                        final boolean refreshNeeded = groupMatches && playlist.isCurrentIndex(position);
                        if (refreshNeeded) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent intent4 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent4);
                            return true;
                        }
                        break;
                    } else {
                        break;
                    }
                }

                // Group 18 stops playback when the row is the current track of this playlist, and
                // in both cases resets the cached play progress for that row's uri to 0 and
                // redraws.
                case 18: {
                    if (audioService != null && playlist != null) {
                        final boolean groupMatches = playlist.isSameAs(audioService.getPlaylist());
                        final boolean refreshNeeded = groupMatches && playlist.isCurrentIndex(position);
                        boolean refreshAdapter = false;
                        if (refreshNeeded) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            refreshAdapter = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            refreshAdapter = true;
                        }

                        if (refreshAdapter) {
                            final RecyclerView.Adapter adapter3 = recyclerView.getAdapter();
                            if (adapter3 != null) {
                                adapter3.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Group 19 deletes the cached copy, by direct call when bound or by a DELETE
                // intent to AudioCacheService otherwise.
                case 19: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                final Intent deleteIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Every handled group ends here except groups 16 and 17, which return early when they
            // act.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio261561_activity_title);

        // The stub is filled with radio_controls; an inflated id of -1 keeps the ids inside that
        // layout, so the buttons can be found next.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, and this activity handles
        // their clicks in onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The sentinel check keeps a value already set on this instance.
        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultId(this);
        }

        boolean loadLastPlaylistAndTrack = false;
        // A showing info dialog or a pending info fetch means the playlist must be loaded with max
        // age 0 instead of the one-day limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            loadLastPlaylistAndTrack = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                loadLastPlaylistAndTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text puts the last title straight back before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // Autoplay runs once the playlist and the service are both ready, in refreshList or
            // onServiceConnected.
            autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // Unless the manager is loading or expanding, an expandable playlist is loaded or expanded by
        // the service, and the result arrives by broadcast. A fixed playlist is built here from
        // the resource arrays and shown at once.
        if (!Radio261561_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261561_track_types, R.array.Radio261561_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to 86400000 ms (one day) old.
                if (!showingTrackInfo && !loadLastPlaylistAndTrack) {
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // A fixed playlist is built from the four resource arrays with repeat OFF and the
                // current shuffle mode, then shown right away.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261561/" + "radio" + "_playlist_" + 29;
                final Playlist.PlaylistBuilder filledBuilder = builder.addTracks(this, R.array.Radio261561_track_files, R.array.Radio261561_track_titles, R.array.Radio261561_track_descriptions, R.array.Radio261561_track_types);
                filledBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                filledBuilder.shuffleMode = getPlaybackMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshList();
            }
        } else { // PlaylistManager has a playlist
            // With a manager already busy, the flags are recomputed only on a fresh start; after
            // recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio261561_track_types, R.array.Radio261561_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner, or marks it pending until the
            // menu exists.
            if (Radio261561_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        final Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the text colour from the toolbar theme.
        Radio261561.this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            // Dialog 2 shows track info; both OK and cancel clear showingTrackInfo so it is not
            // shown again after recreation.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // Dialog 3 is an indeterminate progress dialog for the info fetch; cancelling it stops
            // the task and removes the dialog so the next showDialog(3) builds a new one and
            // starts a new fetch.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        boolean showInActionBar = shareVisible;

        // The share item is removed unless shareVisible; when kept it is shown as an action if
        // there is room, with the share icon.
        if (!showInActionBar) {
            menu.removeItem(R.id.share);
        } else {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item stays only when needRefreshAction is set, and a spinner requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return Radio261561.super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    public void onDestroy() {
        // Cancelling the task here stops a late result from showing a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        Radio261561.super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Refresh saves the scroll position and asks the playlist manager to expand the
            // playlist again.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // Both shuffle items leave handled false, so the superclass is also offered the item.
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            }

            // Repeat items are handled only when a playlist exists; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            }

            // Sharing prefers the service's now-playing text unless it is the no_track text, then
            // appends a shareable uri of its current item after a space.
            case R.id.share: {
                String listening = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (listening.length() > 0) {
                            listening += " ";
                        }
                        listening += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listening = buildListeningText(audioItem);
                }

                // The station name is the last fallback, so the share intent always has some text.
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", listening);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is stored on every pause so restoreScrollPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            // The info dialog is filled only while showingTrackInfo is true and its view exists.
            case 2:
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                } else {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title string instead of
                        // a blank line.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each of artist, album, year, stream status and description hides its
                    // heading, divider and text together when the value is null or empty.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog's text is laid out;
                            // scrolling earlier would have no height to scroll.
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
                    }
                    return;
                }

            // Dialog 3 starts the info fetch for trackInfoItem whenever the progress dialog is
            // shown.
            case 3:

                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // For a live stream, the status is fetched only if its uri is not the last one
                    // that failed; otherwise empty info is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            final StreamInfoTask2.Listener callback = new StreamInfoTask2.Listener() {
                                @Override
                                public void onStreamStatus(final StreamStatus status) {
                                    // A null or empty status records this uri, so the next request
                                    // for it skips the network fetch.
                                    if (status == null || status == StreamStatus.empty()) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, status);
                                }
                            };
                            final StreamInfoTask2 streamInfoTask2 = new StreamInfoTask2(callback);
                            trackInfoTask = streamInfoTask2;
                            streamInfoTask2.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, StreamStatus.empty());
                        return;
                    }

                    // For other items the file's tags are read; the listener builds a copy so the
                    // playlist item keeps its own fields.
                    trackInfoItem = audioItem;
                    final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year) {
                            // A copy carries the tags, so the playlist item keeps its own title.
                            final AudioItem tags = new AudioItem();
                            // An empty tag title falls back to the item's title, while album,
                            // artist and year are copied as read.
                            tags.title = title.length() > 0 ? title : audioItem.title;
                            tags.album = album;
                            tags.artist = artist;
                            tags.year = year;
                            tags.description = audioItem.description;
                            showTrackInfo(tags, null);
                        }
                    };
                    // Assets are opened through the asset manager, joined with the playlist folder
                    // when one is set; folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (audioItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            final String uri = audioItem.uri;
                            final String path = (playlist != null) ? playlist.folder : null;
                            final String assetUrl = (path != null && !"".equals(path)) ? (path + "/" + uri) : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUrl)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Anything that is neither live nor an asset is read from its uri by
                    // StreamInfoTask.
                    final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no item to fetch, the progress dialog is removed on the next message rather
                // than during its own prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 are the ones requestStoragePermissionThenSet passes; on a grant the saved
        // row is set as that sound type.
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after any result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's status picks the step: EXPANDED expands again,
        // SAVED reloads with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio261561_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Radio261561.super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        Radio261561.super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return Radio261561.super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        Radio261561.super.onSaveInstanceState(outState);

        // These keys are the ones onCreate reads back; the item is only stored while a fetch is
        // pending.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll is read only while the dialog is showing; otherwise the last known
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still on its way; flag 1
        // is the value of Context.BIND_AUTO_CREATE.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, 1);
        }
        // Each receiver is created and registered only if onStop has cleared it, so a repeated
        // onStart does not register twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter4 = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter4.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter4.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter4);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager results for this station: loaded, not loaded, saved, expanded and
            // error.
            final IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261561.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Called here for a service that is already bound; otherwise onServiceConnected updates
        // the controls.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        Radio261561.super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio261561_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are dropped so they are looked up again after restart; updatePlaybackUi
        // resets the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int id) {
        // -1 means no swatch colour, so the controls keep their background; the id still goes to
        // applyThemeColor.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(id);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261561));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        // Autoplay needs both the playlist and the service. It starts only if the service is
        // stopped, or paused on another playlist, and the request is dropped either way.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean groupMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !groupMatches)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean groupMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !groupMatches)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager loads the named JSON file in the background and answers with PLAYLIST_LOADED
        // or PLAYLIST_NOT_LOADED, which leads to expansion.
        Intent intent = new Intent("com.teldalio.musicradio.Radio261561.PlaylistManager.action.LOAD", null, this, Radio261561_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261561" + "_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void requestStoragePermissionThenSet(final int requestCode, final int pos) {
        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // The action and row are stored first because the permission result returns to
        // onRequestPermissionsResult with only the request code.
        pendingRequestCode = requestCode;
        pendingTrackIndex = pos;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains it first; OK sends the system request
            // with the stored code, and cancel or back clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: // OK
                                ActivityCompat.requestPermissions(Radio261561.this, new String[]{permission}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // cancel
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // Permission already held: the sound is set at once and the pending pair is cleared.
            switch(requestCode) {
                case 1: // ringtone
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int pos) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = pos;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The system write-settings screen for this package is opened with request
                        // code 50, which onActivityResult handles.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing stored the list scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        int position = 0;
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is; playback state name and
            // current index are stored too when there is a playlist.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the value is on disk before the activity can
                    // be stopped.
                    editor.commit();
                }
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        // The mode goes to the service, to this playlist and to the REPEAT_MODE preference; a null
        // or empty toast text shows nothing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        // The service's playlist may be a separate object from this one, so the shuffle mode is
        // set on both before PLAYLIST_MODE is stored.
        Playlist ServicePlaylist = null;
        if (audioService != null) {
            ServicePlaylist = audioService.getPlaylist();
        }
        if (ServicePlaylist != null) {
            ServicePlaylist.shuffleMode = shuffle;
        }

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void showPermissionDialog(final String permissionExplanation, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves OK and Cancel and tells them apart by the button
        // argument; the cancel listener covers back and outside taps.
        new AlertDialog.Builder(this).setMessage(permissionExplanation).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void showRefreshAction() {
        // If the menu item is not built yet, the request is kept in progressPending for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The buttons show "playing" only while the service plays this playlist; then pause is
        // visible and play is gone, and the reverse otherwise.
        if (playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton  = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton  = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!playing) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Nothing changes while the service is unbound or holds another playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                // A position of -1 shows "0:00" rather than a formatted negative time.
                if (position != -1) {
                   setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // While playing, the once-a-second progressUpdater is started from the time view.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        final Intent intent = new Intent("com.teldalio.musicradio.Radio261561.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261561_PlaylistManager.class);

        // The manager gets an empty named playlist to fill plus the ids of the four resource
        // arrays; with SAVE_AFTER_EXPANDING it also writes the JSON file.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261561/" + "radio" + "_playlist_" + 29;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio261561_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261561_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261561_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261561_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261561_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261561" + "_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261561.PlaylistManager.action.SAVE", null, this, Radio261561_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261561" + "_playlist.json");
        // The manager takes the playlist from setCurrentPlaylist, not from the intent, so it must
        // be set before the service starts.
        Radio261561_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private String getRingtoneTypeName(int type) {
        final int id;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types are accepted; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager is counted as a phone; otherwise any phone type other than
        // NONE counts.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Writing system settings is a runtime grant from API 23; before that it is granted at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, separate from the getPreferences file that holds the list
        // position.
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void showToast(final String string) {
        if (string != null && string.length() > 0) {
            // The toast is built once with empty text and refilled for each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * The mode comes from this playlist, then from the service, and is SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private void applyThemeColor(int color) {
        // -1 asks for the toolbar theme's text colour; if the theme attribute does not resolve,
        // textColor keeps its previous value.
        if (color == -1) {
            final int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        contrastColor = textColor;

        final int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            contrastColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), textColor);
        }

        // The icons are tinted with SRC_IN, so only their shape keeps and the colour becomes
        // textColor.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }
        final TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }
        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int index, int type) {
        // Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and a
        // phone radio for the ringtone type; each failure shows its own toast.
        boolean externalStorageState = isStorageMounted();
        if (externalStorageState) {
            AudioItem audioItem;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the copy and setting; it gets the item, the
                        // playlist folder and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String statusText) {
        // The text is kept so it can be saved and compared with no_track when playback stops.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void hideRefreshAction() {
        // The flag is cleared even if the menu item is missing, so a later menu build shows no
        // spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private boolean isPlayingThisPlaylist() {
        boolean playing;
        // Both objects must exist and the service's playlist must count as the same as this one.
        playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

        return playing;
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The cursor moves even when the service is not bound, so the row shows as current.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        // Playback starts only when the adapter has an item at this row and the service is bound.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view lets updatePlaybackUi set the new title.
            trackTitleView = null;
            // If the connection dropped, binding again with the play intent lets
            // onServiceConnected update the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamStatus status) {
        // Clearing the task and item first means a later cancel or save finds no fetch pending.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posted so the dialog switch runs on the main thread after the current message,
            // whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio261561.this.removeDialog(3);
                    fillTrackInfo(audioItem, status);
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog(2) because onPrepareDialog skips filling
                    // when it is false.
                    showingTrackInfo = true;
                    Radio261561.this.showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * A non-empty status adds the live song title below the item title with a blank line between
     * them. It also adds a listener and bitrate summary, one figure per line. Otherwise only the
     * item title and description are used. Artist, album and year are the item's tags, if any;
     * empty ones have their rows hidden in the dialog.
     */
    private void fillTrackInfo(final AudioItem audioItem, final StreamStatus status) {
        final String shoutcastText;
        if (status != null && status != StreamStatus.empty()) {
            // The platform line separator is used; song "S" under item title "Station" gives
            // "Station", a blank line, then "S".
            final String separator = System.getProperty("line.separator");
            trackInfoTitle = status.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + status.getSongTitle() : audioItem.title;
            // A non-zero online field selects the online string, followed by current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcastText = getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)) + separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)) + separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)) + separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = audioItem.artist;
        trackInfoAlbum = audioItem.album;
        trackInfoYear = audioItem.year;
        trackInfoDescription = audioItem.description;
    }

    // Keeps the current track of the service when it switches to the given playlist
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // The hand-over happens only with a bound service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's playlist does not match the activity's current one, the index
                // is carried over only if the service's list counts as the same as the new one;
                // otherwise nothing is handed over.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point at its playing item, the item is
                    // looked up in the new list, first as an item and then by uri; found at 4, the
                    // new cursor becomes 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one past the end leaves the new cursor as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whether or not the lists matched, the new playlist takes the service's playback
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFilePresent(final String fileName) {
        // Only a bound cache service can map a file name to a path; a null or empty name counts as
        // absent.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The binder holds a reference to the service; a null result leaves audioService null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A paused service on this playlist makes the time text blink, as the Paused broadcast
            // does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this playlist without autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay from the intent wins over playFirstPending; both are consumed once the
                // service is connected.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // Once bound, the cache service switches its current file and preloads this station's
            // cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Radio261561_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheServiceBound = false;
            // pendingLoader is dropped on disconnect.
            pendingLoader = null;
        }
    };

    /**
     * serviceBound is true between connect and unbind; bindRequested is true from the bind call
     * until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean cacheServiceBound;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * These flags decide which context-menu entries exist and whether their handlers act.
     */
    private boolean  ringtoneEnabled = false;
    private boolean  notificationEnabled = false;
    private boolean  alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Whether the share item stays in the options menu.
     */
    private boolean shareVisible = true;

    private boolean textBlinkVisible = false;

    /**
     * Each tick flips the time view between visible and invisible, so the time blinks while
     * paused; callers that stop the blinker set the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (textBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Created with the activity, so it posts to the main thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Reposts itself every 1000 ms while the service plays, and stops once it does not; the seek
     * bar is updated only when it has been found.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely.
            if (isPlayingThisPlaylist()) {
                if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                    intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                    // The state extra is read as an AudioService.PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, the pause button and a zero time, and
                        // stops any blinking.
                        case Preparing: {
                            if (audioService != null) {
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

                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }

                        // Stopped resets the seek bar and time and clears the title unless it
                        // already shows the no_track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        // Playing restarts the time display and the progress updater, and stops
                        // blinking.
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }

                    // Rows are redrawn after every state change so the current row's mark matches.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        final int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped, other text is blanked unless the
                    // title already shows no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the service's message when one is given.
                    final String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.teldalio.musicradio.Radio261561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this activity is decided before the playlist is
                // replaced: true when it has no playlist or the same one.
                boolean groupMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                Playlist servicePlaylist = Radio261561_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    // The loaded playlist has repeat set to OFF and keeps the current shuffle
                    // mode, then goes to the service, the list and a fresh save.
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    if (groupMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // After loading, a paused service on this playlist starts the blink, as on
                    // connect.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded results are handled like loaded ones, except no save is started here.
                boolean groupMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaybackMode();
                Playlist servicePlaylist = Radio261561_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (groupMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even if the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.teldalio.musicradio.Radio261561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.teldalio.musicradio.Radio261561.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is read as a PlaylistStatus name; only ERROR_EXPANDING has
                    // an effect, hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    final class CacheSyncTask extends AsyncTask {
        Radio261561 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            // Runs off the main thread and returns whether any cache record changed; activity must
            // be set before execute.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Network type is read once for the whole pass.
                boolean wifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean groupMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist an empty item is used, so no row counts as the current
                    // item.
                    AudioItem currentItem = groupMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks for cancellation before each row.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A file counts as cached only while present. When
                                    // absent, downloaded records are cleared.
                                    boolean isCached = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!isCached) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (isCached) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading only on wifi, and only if
                                // downloadable and not live.
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!groupMatches || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes STREAMING or PLAYING while playing, or PAUSED
                            // while paused, from the service.
                            if (groupMatches && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemState(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemPresent(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean isCached = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!isCached) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = activity.isCachedFilePresent(cacheItem.fileName);
                                    if (isCached) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // The list is redrawn only when the task ran to the end, something changed and the
            // list still exists.
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
