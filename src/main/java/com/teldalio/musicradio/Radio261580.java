/*
 * Shows a radio station playlist in a list with play, pause and stop controls, and drives a
 * separately running AudioService through action intents while reflecting its state back on
 * screen. The playlist is either built at once from resource arrays in onCreate or requested from
 * Radio261580_PlaylistManager, whose load, expand and save results arrive through
 * PlaylistManagerReceiver and replace the shared playlist field. onStart binds the audio service
 * and registers three local broadcast receivers. audioConnection makes the activity's playlist and
 * the service's agree, and AudioServiceReceiver turns state, position and text broadcasts into
 * title, timer and button updates; onStop undoes the binding and registrations and saves the
 * playlist. A long-press menu leads to a track information dialog, sharing, cache downloads
 * through AudioCacheService, and setting a track as a ringtone, notification or alarm sound after
 * a two-step permission flow.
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
 * Acts as click listener for the player buttons and as the row-click and context-menu listener for
 * PlaylistAdapter, so the screen's user actions come back into this class. Playback itself runs in
 * AudioService: this class sends it intents and reads its state back through the bound reference
 * or through local broadcasts.
 */
public class Radio261580 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the string "material".
     */
    private static ParentChecker parentResolver = new ParentChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;
    private TextView timeCurrent;
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected. Together with
     * serviceBinding it keeps onStart from requesting a second binding while one is active or
     * pending; playTrack also binds when this is false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    /**
     * Text last put in the track title, stored by setTrackTitle even when the view is missing. It
     * is written to the saved state and shown again in onCreate, and the stopped-state handling
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int swatchColor;
    /**
     * Starts as -1 and is replaced in onCreate by StationNames.getDefaultId; the share paths pass
     * it to StationNames.getName to get fallback text when no track text is available.
     */
    int accentColor = -1;
    private Radio261580.CacheSyncTask cacheTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private TrackInfoLoader cacheStatus;
    /**
     * True when Playlist.isExpandable reports so for the track arrays. It then decides that the
     * playlist is loaded, expanded and saved through Radio261580_PlaylistManager instead of being
     * built in onCreate, and it is carried across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the playlist and the service are available; it is
     * cleared as soon as that check has run.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 meaning none. It is consumed once, by
     * whichever of onServiceConnected or refreshList first sees both a playlist and a service, and
     * reset to -1 there.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the bound AudioService. On connect it refreshes the now-playing area, restarts the
     * pause blinker if needed, makes the activity and the service share one playlist and then runs
     * any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the checks of
            // audioService against null below keep a null result from being used.
            AudioService service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio261580.this.audioService = service;
            Radio261580.this.serviceBound = true;
            Radio261580.this.updateNowPlayingUi();
            // When the service is already paused on this playlist the elapsed-time text starts
            // blinking at once, as the Paused broadcast would have done had the activity been
            // listening at the time.
            if (Radio261580.this.audioService != null && Radio261580.this.isPlayingThisPlaylist() && Radio261580.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio261580.this.blinker != null) {
                Radio261580.this.blinker.start();
            }

            Playlist servicePlaylist;
            PlaylistAdapter adapter;
            if (Radio261580.this.playlist != null && Radio261580.this.audioService != null) {
                // If the service already holds a non-empty playlist that is the same as ours, the
                // service's object is adopted so its current index and playback state win, and the
                // adapter is pointed at it. If the service holds none or an empty one, ours is
                // handed over instead. A different non-empty service playlist is left untouched.
                if ((servicePlaylist = Radio261580.this.audioService.getPlaylist()) != null && servicePlaylist.size() != 0) {
                    if (Radio261580.this.playlist.isSameAs(servicePlaylist)) {
                        Radio261580.this.playlist = servicePlaylist;
                        Radio261580.this.audioService.playerType = 3;
                        Radio261580.this.audioService.setAutoPlay(false);
                        if ((adapter = (PlaylistAdapter) Radio261580.this.recyclerView.getAdapter()) != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio261580.this.audioService.setPlaylist(Radio261580.this.playlist);
                    Radio261580.this.audioService.playerType = 3;
                    Radio261580.this.audioService.setAutoPlay(false);
                }

                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so it does not cut into what is already playing. Example: launched
                // with AutoPlayTrack 2 while the service is stopped, track 2 starts; if the
                // service is playing, nothing starts. Either way the request is dropped
                // afterwards.
                if (Radio261580.this.autoPlayIndex >= 0) {
                    if (Radio261580.this.audioService.isStopped() || (Radio261580.this.audioService.isPaused() && !Radio261580.this.playlist.isSameAs(Radio261580.this.audioService.getPlaylist()))) {
                        Radio261580.this.playTrack(Radio261580.this.autoPlayIndex);
                    }
                    Radio261580.this.autoPlayIndex = -1;
                    Radio261580.this.autoPlayPending = false;
                } else if (Radio261580.this.autoPlayPending) {
                    Radio261580.this.playTrack(0);
                    Radio261580.this.autoPlayPending = false;
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            Radio261580.this.serviceBound = false;
        }
    };
    /**
     * Receives AudioCacheService when it is bound, stores it for the context-menu cache actions
     * and CacheSyncTask, and passes it two data file names, one through changeCurrentFile and one
     * through preloadFile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            AudioCacheService service = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio261580.this.cacheService = service;
            Radio261580.this.cacheBound = true;
            Radio261580.this.cacheService.changeCurrentFile("audio_cache.dat");
            Radio261580.this.cacheService.preloadFile("Radio261580_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the connection also drops cacheStatus, while cacheService keeps its
            // reference.
            Radio261580.this.cacheBound = false;
            Radio261580.this.cacheStatus = null;
        }
    };
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is requested before the options menu has created refreshItem;
     * onCreateOptionsMenu then starts the spinner. It is saved across recreation, so a spinner
     * requested just before a rotation is shown afterwards.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean blinkOn = false;
    /**
     * Each tick flips the elapsed-time view between visible (0) and invisible (4), making it
     * blink. The Paused state starts it; Stopped, Preparing and Playing stop it and force the view
     * visible again so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (Radio261580.this.timeCurrent != null) {
                Radio261580.this.timeCurrent.setVisibility(Radio261580.this.blinkOn ? 0 : 4);
                Radio261580.this.blinkOn = !Radio261580.this.blinkOn;
            }

        }
    });
    /**
     * Created with the activity on the main thread, so work posted to it runs there; the
     * track-info code posts its dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed-time text from the service and reposts itself every 1000
     * ms while the service is playing, so the loop ends by itself after a pause or stop. A
     * position of -1 shows "0:00". When no seek bar has been found the repost goes through the
     * time view instead.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (Radio261580.this.audioService != null) {
                if (Radio261580.this.progressBar != null) {
                    int position;
                    if ((position = Radio261580.this.audioService.getPosition()) != -1) {
                        Radio261580.this.progressBar.setProgress(position);
                        Radio261580.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio261580.this.progressBar.setProgress(position);
                        Radio261580.this.setTimeText("0:00");
                    }

                    if (Radio261580.this.audioService.isPlaying()) {
                        Radio261580.this.progressBar.postDelayed(Radio261580.this.progressUpdater, 1000L);
                    }

                } else {
                    int position;
                    if ((position = Radio261580.this.audioService.getPosition()) != -1) {
                        Radio261580.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio261580.this.setTimeText("0:00");
                    }

                    if (Radio261580.this.audioService.isPlaying()) {
                        Radio261580.this.timeCurrent.postDelayed(Radio261580.this.progressUpdater, 1000L);
                    }

                }
            }
        }
    };
    /**
     * These four flags gate both which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them, so an entry switched off here is also refused if its
     * group id arrives.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * While a permission prompt is open this holds the context-menu group (1 ringtone, 2
     * notification, 3 alarm) and permissionItemIndex the playlist position; -1 in either means
     * nothing is pending. The cancel and completion paths reset both.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private int rotation = -1;
    /**
     * These fields hold the text shown by dialog 2; showTrackInfo fills them and onPrepareDialog
     * reads them, and each is saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable, so onCreate can tell that a fetch was cut off by recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri by differsFromLastBad; when they match, no status request
     * is made and the dialog opens with an empty status. It is saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, captured on save while the dialog shows and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Dispatches by view id. Play, pause and stop act only when a service is bound; previous and
     * next fall back to moving the local playlist cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int viewId;
            if ((viewId = v.getId()) == R.id.play) {

                    // The current playlist is handed to the service before the play request, so
                    // the service plays this screen's tracks; the index is the playlist's current
                    // one, or 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    return;
            }

            // Pause and stop are sent as intents to the bound service's class; without a binding
            // the tap does nothing.
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                return;
            }

            if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                return;
            }

            // If the service is on this playlist it moves the track itself; otherwise only the
            // local cursor moves and the list is redrawn to show the new current row, without
            // starting playback.
            if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter;
                    if ((adapter = recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                return;
            }

            if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter;
                    if ((adapter = recyclerView.getAdapter()) != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                return;
            }

            if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap from it switches back to
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

                return;
            }

            if (viewId == R.id.indicator_repeat) {
                // Each tap moves from the playlist's current mode to the next one: off, one
                // track, all tracks.
                Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. The group id carries the action and the item id
     * carries the playlist position, which onContextItemSelected decodes. An invalid position or a
     * missing playlist leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only for a real item; a null item gets the
                // generic header and only the sound and share entries.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone; notification and alarm sounds do not.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Negative positions are ignored; valid ones start playback of that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds share text from an item: the title followed by whichever of artist, album and year
     * exist in parentheses, then the uri if the item reports a shareable uri, all placed in the
     * listening_to string. With no title the uri alone is used. Example: title "Song", artist
     * "Band", no album, year "1999" and shareable uri "u" give "Song (Band, 1999) u". A null item
     * yields the format with empty text.
     */
    private String describeItem(AudioItem item) {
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

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
                text = title;
            } else {
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio261580_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the parent class names from the activity_000_classes string array.
     */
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
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the code requestWriteSettingsPermission uses to open the system write-settings
     * screen. On return the pending sound action resumes with its saved group and position if the
     * permission is now granted, or is forgotten if not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    this.checkPermissionAndSetRingtone(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Decodes a context-menu choice: the group id picks the action and the item id is the playlist
     * position, -1 meaning none. Handled groups return true even when their preconditions fail;
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int requestCode;
        int itemId = item.getItemId();
        Intent intent = null;
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 first need permission to write system settings. If it is missing
                // the user is asked and the action resumes in onActivityResult; otherwise it
                // continues to the storage permission check.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionAndSetRingtone(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionAndSetRingtone(2, itemId);
                            break;
                        }

                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.checkPermissionAndSetRingtone(3, itemId);
                            break;
                        }

                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        if (playlist != null) {
                            AudioItem shareItem;
                            if ((shareItem = playlist.getItem(itemId)) != null) {
                                String shareText;
                                // An empty description falls back to the station name.
                                if ((shareText = describeItem(shareItem)).length() == 0) {
                                    shareText = this.getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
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
                // The item is stored before showing the progress dialog because onPrepareDialog
                // for dialog 3 reads trackInfoItem to start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem infoItem;
                        if ((infoItem = playlist.getItem(itemId)) != null) {
                            trackInfoItem = infoItem;
                            Radio261580.this.showDialog(3);
                            return true;
                        }
                    }
                    break;
                // Downloads a non-live item and plays it afterwards. A PLAY intent for
                // AudioService carrying the index, player type, playlist id, manager prefix and
                // title is wrapped in a PendingIntent handed to the cache; a second PendingIntent
                // lets the playlist be reloaded from its JSON file. Each takes a fresh code from
                // RequestCodes.next, since the platform returns an existing PendingIntent when
                // code and intent match.
                case 11:
                    if (playlist != null) {
                        AudioItem downloadItem;
                        if ((downloadItem = playlist.getItem(itemId)) != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = downloadItem.title;
                            intent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261580_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio261580_PlaylistManager.createLoadIntent(this, "Radio261580_playlist.json");
                            intent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntent;
                            if ((playIntent = PendingIntent.getService(this, requestCode, intent, 0)) != null) {
                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // uri, the autoplay flag and the play PendingIntent.
                                if (this.cacheService != null) {
                                    this.cacheService.downloadItem(downloadItem.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", downloadItem.uri);
                                    intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playIntent);
                                    this.startService(intent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a download without auto-play, through the bound service if there is one
                // or through a DOWNLOAD intent otherwise.
                case 12:
                    if (playlist != null) {
                        AudioItem queueItem;
                        if ((queueItem = playlist.getItem(itemId)) != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", queueItem.uri);
                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                this.startService(intent);
                            } else {
                                this.cacheService.download(queueItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one the choice is ignored.
                case 13:
                    if (playlist != null && this.cacheService != null) {
                        AudioItem cancelItem;
                        if ((cancelItem = playlist.getItem(itemId)) != null) {
                            this.cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) apply only when the chosen row is the current track of
                // the playlist the service is on; for any other row the choice does nothing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean removed = false;
                        // The current track is stopped before its cached progress is reset to 0,
                        // so it restarts from the beginning. For other tracks the progress is
                        // reset only when the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }

                            removed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            removed = true;
                        }

                        if (removed) {
                            RecyclerView.Adapter adapter;
                            if ((adapter = recyclerView.getAdapter()) != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or through a DELETE intent to
                // AudioCacheService.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem;
                        if ((deleteItem = playlist.getItem(itemId)) != null) {
                            if (this.cacheService == null) {
                                intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", deleteItem.uri);
                                this.startService(intent);
                            } else {
                                this.cacheService.deleteItem(deleteItem.uri);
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

    /**
     * Sets up the screen in a fixed order: controls are inflated before the buttons are looked up,
     * the list exists before any playlist is shown, and saved state is read before deciding how
     * the playlist is obtained, since that choice depends on whether the track-info dialog was
     * open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio261580_activity_title);
        ViewStub controlsStub;
        // The controls stub is replaced by radio_controls; an inflated id of -1 (View.NO_ID) keeps
        // the layout's own root id. If inflation yields nothing the stub is hidden.
        if ((controlsStub = (ViewStub) this.findViewById(R.id.music_controls)) != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean restoringTrackInfo = false;
        // A saved fetch item counts as restoring too, which below makes the playlist load pass a
        // maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            if ((trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            String savedStatus;
            if ((savedStatus = this.statusText) != null) {
                this.setTrackTitle(savedStatus);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent;
        if ((startIntent = this.getIntent()) != null) {
            // Stays -1 when the launch intent has no auto-play track.
            this.autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While the manager is not already loading, an expandable playlist is requested from it,
        // with the result arriving as a broadcast, and any other playlist is built at once from
        // the four resource arrays. The maximum age 86,400,000 ms is 24 × 60 × 60 × 1000, one day;
        // it drops to 0 when the track-info dialog was showing or being fetched.
        if (!Radio261580_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261580_track_types, R.array.Radio261580_track_files);
            Playlist.PlaylistBuilder builder;
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261580/radio_playlist_4";
                builder = builder.addTracks(this, R.array.Radio261580_track_files, R.array.Radio261580_track_titles, R.array.Radio261580_track_descriptions, R.array.Radio261580_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // A load is already under way, so no new request is made; the flags are computed only
            // on first creation because a restored instance read them from its saved state, and
            // the spinner starts if the manager is expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261580_track_types, R.array.Radio261580_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio261580_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display;
        if ((display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()) != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes applyThemeColor take colors from the toolbar theme; onToolbarSwatchReady may
        // apply another color later.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track information and keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill; both closing paths clear showingTrackInfo so it is not reopened
     * after recreation. Dialog 3 is an indeterminate progress dialog shown while information is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio261580.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio261580.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes dialog 3 entirely, so
                // the next request builds a new dialog instance.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio261580.this.infoTask != null) {
                            Radio261580.this.infoTask.cancel(true);
                            Radio261580.this.infoTask = null;
                            Radio261580.this.trackInfoItem = null;
                            Radio261580.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareItem;
        // Share is forced to show as an action (2 is SHOW_AS_ACTION_ALWAYS) with a share icon;
        // otherwise the entry is removed.
        if (shareInMenu) {
            if ((shareItem = menu.findItem(R.id.share)) != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when a refresh action is wanted; a spinner requested before the
        // menu existed is started now through progressWhenReady.
        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any pending info fetch so its AsyncTask result is not delivered to a destroyed
     * activity, then drops the item and service references.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the list position first, then starts an expansion through the manager, which
            // also shows the spinner.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Share text comes from the service's now-playing text, unless it is empty or the
            // no_track string, plus the current item's uri when shareable. Without a track in the
            // service the local current item is described instead, and an empty result becomes the
            // station name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying;
                    if ((nowPlaying = audioService.getNowPlayingText()) != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem;
                    if ((currentItem = audioService.getCurrentItem()) != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                String text;
                if (shareText.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                } else {
                    text = shareText;
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);

                this.startActivity(intent);
                break;
            }
            // Shuffle choices leave handled false, so the superclass also receives them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and playback state whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.isRetaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section of dialog 2 has a heading, a rule and a text view; all three are shown (0)
        // when the field has text and removed (8) when it is empty or null. The title is never
        // hidden and falls back to track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView;
                        if ((scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview)) != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would have no content height to move
                            // through.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio261580.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem infoItem = this.trackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    if (this.differsFromLastBad(infoItem.uri)) {
                        this.trackInfoItem = infoItem;
                        StreamInfoTask2 statusTask = new StreamInfoTask2(new TrackLoadListener(this, infoItem));
                        this.infoTask = statusTask;
                        statusTask.execute(new String[]{infoItem.uri});
                    } else {
                        this.showTrackInfo(infoItem, StreamStatus.empty());
                    }
                } else {
                    this.trackInfoItem = infoItem;
                    MetadataLoadListener metadataLoadListener = new MetadataLoadListener(this, infoItem);
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataLoadListener);
                        this.infoTask = assetTask;
                        try {
                            String path = infoItem.uri;
                            // Asset paths are prefixed with the playlist folder when it is set.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            Handler postHandler = this.handler;
                            if (postHandler != null) {
                                postHandler.post(new TrackInfoFallback(this, infoItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(metadataLoadListener);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{infoItem.uri});
                    }
                }
            } else {
                // With no item to describe, TrackInfoErrorToast is posted instead.
                Handler postHandler = this.handler;
                if (postHandler != null) {
                    postHandler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context-menu groups passed to requestPermissions. Once storage
     * access is granted the saved position is set as sound type 1, 2 or 4; group 3, the alarm,
     * maps to 4. Pending state is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsRingtone(this.permissionItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsRingtone(this.permissionItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsRingtone(this.permissionItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. If the manager reports EXPANDED the
        // playlist is expanded again; if SAVED it is reloaded with a one-day maximum age.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status;
            if ((status = Radio261580_PlaylistManager.getStatus(this)) == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    private boolean isRetaining;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetaining = true;
        Object retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    /**
     * Uses the same keys that onCreate reads. The scroll offset is written only while the dialog
     * shows; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AudioItem pendingItem;
        if ((pendingItem = this.trackInfoItem) != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scrollView;
        if (this.showingTrackInfo && this.trackInfoView != null && (scrollView = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Player type is read fresh from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        Intent bindIntent;
        // Binding is requested once; flag 1 is Context.BIND_AUTO_CREATE, so the service is created
        // if it is not running. The result arrives in audioConnection.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            (bindIntent = new Intent("com.teldalio.musicradio.audio.action.START", (Uri) null, this, AudioService.class)).putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            this.bindService(bindIntent, this.audioConnection, 1);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so starts and stops stay paired. All three use
        // LocalBroadcastManager, so only broadcasts sent within this process arrive.
        if (this.audioReceiver == null) {
            (filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED")).addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            (filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET")).addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            (filter = new IntentFilter("com.teldalio.musicradio.Radio261580.PlaylistManager.broadcast.PLAYLIST_LOADED")).addAction("com.teldalio.musicradio.Radio261580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261580.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the now-playing area at once; it does nothing while audioService is null or on
        // another playlist.
        this.updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds the service and unregisters the receivers. Cached title and seek bar views are
     * dropped so they are looked up again after the next start, and the refresh spinner is
     * stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio261580_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.progressBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means no swatch color; the controls background changes only for a real color, while the
     * accent is passed on in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.swatchColor = primaryColor;
            LinearLayout controls;
            if ((controls = (LinearLayout) this.findViewById(R.id.music_controls)) != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColor(accentColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the pending action and asks the user to grant write-settings access. The positive
     * button (-1) opens the system screen for this package with request 50, and onActivityResult
     * continues; the negative button (-2), any other button and cancelling forget the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                Intent settingsIntent;
                switch (which) {
                    case -2:
                        Radio261580.this.permissionRequestCode = -1;
                        Radio261580.this.permissionItemIndex = -1;
                        return;
                    case -1:
                        (settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS")).setData(Uri.parse("package:com.teldalio.musicradio"));
                        Radio261580.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        Radio261580.this.permissionRequestCode = -1;
                        Radio261580.this.permissionItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio261580.this.permissionRequestCode = -1;
                Radio261580.this.permissionItemIndex = -1;
            }
        });
    }

    /**
     * Second permission step: writing external storage. Without it the user sees a rationale first
     * when the platform asks for one, and the request uses the group as its code so
     * onRequestPermissionsResult can finish the job. With it, the group is mapped to a sound type
     * (1 to 1, 2 to 2, 3 to 4) and applied at once.
     */
    private void checkPermissionAndSetRingtone(int ringtoneType, int itemIndex) {
        this.permissionRequestCode = ringtoneType;
        this.permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2:
                                Radio261580.this.permissionRequestCode = -1;
                                Radio261580.this.permissionItemIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio261580.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio261580.this.permissionRequestCode);
                                return;
                            default:
                                Radio261580.this.permissionRequestCode = -1;
                                Radio261580.this.permissionItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio261580.this.permissionRequestCode = -1;
                        Radio261580.this.permissionItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    this.setItemAsRingtone(itemIndex, 1);
                    break;
                case 2:
                    ringtoneType = 2;
                    this.setItemAsRingtone(itemIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = 4;
                    this.setItemAsRingtone(itemIndex, ringtoneType);
            }

            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge as MAX_AGE_MILLISECS; the
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261580.PlaylistManager.action.LOAD", null, this, Radio261580_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261580_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, then restores
     * the saved scroll position. Pending auto-play runs here when the service is already bound;
     * otherwise onServiceConnected handles it. Both branches here play only when the service is
     * stopped or paused on another playlist.
     */
    private void refreshList() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio261580));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayIndex >= 0) {
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Fills the dialog fields from the item and an optional stream status and shows dialog 2. The
     * work is posted to the handler so the dialog changes run on the main thread whatever thread
     * calls this; the progress dialog is removed first. Example: item title "Jazz" and song title
     * "Blue" give "Jazz", two line separators, then "Blue".
     */
    void showTrackInfo(final AudioItem item, final StreamStatus status) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio261580.this.removeDialog(3);
                    String shoutcastInfo;
                    // An empty status, as passed for a uri matching lastBadHtml, leaves the item
                    // title alone and the status section blank.
                    if (status != null && status != StreamStatus.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (status.getSongTitle().length() > 0) {
                            Radio261580.this.trackInfoTitle = item.title + newline + newline + status.getSongTitle();
                        } else {
                            Radio261580.this.trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate.
                        shoutcastInfo = Radio261580.this.getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + Radio261580.this.getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newline
                                + Radio261580.this.getString(R.string.metadata_peak_listeners, status.peakListeners) + newline
                                + Radio261580.this.getString(R.string.metadata_max_listeners, status.maxListeners) + newline
                                + Radio261580.this.getString(R.string.metadata_bitrate, status.bitrate);
                    } else {
                        Radio261580.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    Radio261580.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    Radio261580.this.trackInfoArtist = "";
                    Radio261580.this.trackInfoAlbum = "";
                    Radio261580.this.trackInfoYear = "";
                    Radio261580.this.trackInfoDescription = item.description;
                    Radio261580.this.trackInfoScrollY = 0;
                    Radio261580.this.showingTrackInfo = true;
                    Radio261580.this.showDialog(2);
                    Radio261580.this.differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which: -1 for positive and -2 for
     * negative.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Scrolls to the first fully visible row saved by savePlaybackState, or to the top when none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int savedIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode currentMode = null;
        // The mode comes from the playlist, then the service, else SEQUENTIAL.
        if (currentMode == null) {
            if (this.playlist != null) {
                currentMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                currentMode = this.audioService.getShuffleMode();
            } else {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentMode;
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, which may be a different
     * object, then stores its name under PLAYLIST_MODE; commit writes synchronously. The toast
     * appears only for a non-empty message, so menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setShuffleMode, with the service told through setRepeatMode and the name
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * A null uri counts as not different, so no fetch is started for it.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Needs a bound cache service; without one every file is reported missing.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    // Hands the new playlist to the service, carrying over the current track and player state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers assign this.playlist before calling, so this.playlist and newPlaylist
                // are the same object here. When the service's playlist does not match it and is
                // not the same list either, the method returns without handing anything over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item the service is
                    // playing; otherwise the playing item is searched for in the new playlist,
                    // first as an item and then by uri, giving -1 when absent. Example: a service
                    // at index 4 playing an item now at index 2 of the new list gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // When the service had a playlist, its playback state is copied so the new
                // playlist reports what the service is doing.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True when the bound service holds this screen's playlist, judged by Playlist.isSameAs; it
     * does not check whether anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Builds a playlist with the same name and options as onCreate but no tracks added, hands it
     * to the manager through setCurrentPlaylist, then sends the track resource ids with
     * SAVE_AFTER_EXPANDING set. PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261580.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio261580_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261580/radio_playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio261580_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261580_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261580_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261580_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261580_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261580_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();

    }

    /**
     * Without the menu item yet, the request is remembered in progressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's state name and
     * current index, in the activity's private preferences (mode 0).
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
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
     * Reuses one Toast so a new message replaces the one on screen instead of queueing behind it.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
    }

    /**
     * Chooses the control color: with -1 it uses the text color of the toolbar theme, otherwise
     * the given color. The secondary color is the theme's accent, given the primary as argument.
     * Play, pause and stop icons are tinted with SRC_IN, keeping their shapes, and the title and
     * time text take the same color. If the theme attribute is 0 and -1 is passed, the previous
     * primary color stays.
     */
    private void applyThemeColor(int accentColor) {
        int themeColor = accentColor;
        int materialTheme;

        if (accentColor == -1) {
            materialTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (materialTheme != 0) {
                Context rawToolbarColor = ThemeUtils.getThemedContext(this, materialTheme);
                themeColor = ThemeUtils.getTextColor(rawToolbarColor);
                this.primaryColor = themeColor;
            }
        } else {
            this.primaryColor = accentColor;
        }

        this.secondaryColor = this.primaryColor;
        materialTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (materialTheme != 0) {
            Context rawToolbarColor = ThemeUtils.getThemedContext(this, materialTheme);
            this.secondaryColor = ThemeUtils.getAccentColor(rawToolbarColor, this.primaryColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }

        ImageView stop = (ImageView) this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reports telephony when the manager is missing or the phone type is not 0 (PHONE_TYPE_NONE).
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager;
        return (telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)) == null
                || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, item not a live
     * stream, and a phone present when type 1 is asked. It then hands the item, the playlist
     * folder and the type to SetRingtoneService; each failed check is reported as a toast.
     */
    private void setItemAsRingtone(int playlistIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(playlistIndex)) {
                    item = this.playlist.getItem(playlistIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts the sound type codes 1, 2 and 4; 3 and any other value throw, and callers turn the
     * alarm group 3 into 4 before calling.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return this.getString(R.string.ringtone);
            case 2:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * The time view is looked up lazily and cached.
     */
    private void setTimeText(String value) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrent != null) {
            this.timeCurrent.setText(value);
        }

    }

    /**
     * statusText is updated even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Makes the index current, then reads the row's item from the adapter, so nothing is sent
     * without an adapter or for an index it does not hold. trackTitleView is cleared so
     * updateNowPlayingUi rereads the service's now-playing text, because it sets the title only
     * when no view is cached. Without a binding, the play intent itself is used to bind.
     */
    private void playTrack(int playlistIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter adapter;
        AudioItem item = (adapter = (PlaylistAdapter) this.recyclerView.getAdapter()) != null ? (AudioItem) adapter.getItem(playlistIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent;
            (intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass())).putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlistIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.updateNowPlayingUi();
            }

        }
    }

    /**
     * Acts only when the service is on this playlist. It shows the service's text, the elapsed
     * time ("0:00" for position -1 or no track), starts the once-a-second updater while playing
     * and sets the play and pause buttons.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int currentPosition = this.audioService.getPosition();
                String timeText = "0:00";
                if (currentPosition != -1) {
                    timeText = TimeFormatter.format(currentPosition);
                }
                this.setTimeText(timeText);

                if (this.audioService.isPlaying() && this.timeCurrent != null) {
                    this.timeCurrent.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * When both buttons are found, one of them is visible: pause while this playlist is playing,
     * play otherwise, including when the service plays something else.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }

        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * The playlist goes through the manager's static setter before the SAVE intent, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261580.PlaylistManager.action.SAVE", null, this, Radio261580_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261580_playlist.json");
        Radio261580_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Applies manager results. LOADED and EXPANDED replace the shared playlist with the manager's
     * copy, reset repeat to OFF but keep the shuffle mode, reconcile with the service and redraw.
     * NOT_LOADED falls back to expanding, an ERROR carrying ERROR_EXPANDING stops the spinner, and
     * SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingCurrent;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.teldalio.musicradio.Radio261580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service counts as following this
                // screen when it has no playlist or holds the old one.
                isPlayingCurrent = Radio261580.this.audioService != null && (Radio261580.this.audioService.getPlaylist() == null || Radio261580.this.audioService.getPlaylist().isSameAs(Radio261580.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio261580.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio261580_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio261580.this.playlist = loadedPlaylist;
                    Radio261580.this.playlist.repeatMode = repeatMode;
                    Radio261580.this.playlist.shuffleMode = shuffleMode;
                    Radio261580.this.syncServicePlaylist(Radio261580.this.playlist);
                    Radio261580.this.refreshList();
                    // The loaded playlist is saved again right away, with its reset modes.
                    Radio261580.this.savePlaylist();
                    if (isPlayingCurrent) {
                        Radio261580.this.audioService.setPlaylist(Radio261580.this.playlist);
                        Radio261580.this.audioService.playerType = 3;
                    }
                    Radio261580.this.updateNowPlayingUi();
                    if (Radio261580.this.audioService != null && Radio261580.this.isPlayingThisPlaylist() && Radio261580.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio261580.this.blinker != null) {
                        Radio261580.this.blinker.start();
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio261580.this.expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlayingCurrent = Radio261580.this.audioService != null && (Radio261580.this.audioService.getPlaylist() == null || Radio261580.this.audioService.getPlaylist().isSameAs(Radio261580.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio261580.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio261580_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio261580.this.playlist = expandedPlaylist;
                    Radio261580.this.playlist.repeatMode = repeatMode;
                    Radio261580.this.playlist.shuffleMode = shuffleMode;
                    // No save here; the expansion was requested with SAVE_AFTER_EXPANDING.
                    Radio261580.this.syncServicePlaylist(Radio261580.this.playlist);
                    Radio261580.this.refreshList();
                    if (isPlayingCurrent) {
                        Radio261580.this.audioService.setPlaylist(Radio261580.this.playlist);
                        Radio261580.this.audioService.playerType = 3;
                    }
                }
                Radio261580.this.stopRefreshProgress();
            } else if (!"com.teldalio.musicradio.Radio261580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.teldalio.musicradio.Radio261580.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Radio261580.this.stopRefreshProgress();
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
     * Mirrors service broadcasts onto the controls. Anything received while the service is on
     * another playlist is ignored, and each state change also redraws the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio261580.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped resets the seek bar, time and buttons, stops the blinking, and
                    // blanks the title unless it already shows no_track.
                    case Stopped:
                        if (Radio261580.this.progressBar == null) {
                            Radio261580.this.progressBar = (SeekBar) Radio261580.this.findViewById(R.id.seekbar);
                        }
                        if (Radio261580.this.progressBar != null) {
                            Radio261580.this.progressBar.setProgress(0);
                        }
                        Radio261580.this.setTimeText("0:00");
                        Radio261580.this.updatePlayPauseButtons(false);
                        if (Radio261580.this.blinker != null && Radio261580.this.timeCurrent != null) {
                            Radio261580.this.blinker.stop();
                            Radio261580.this.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (Radio261580.this.statusText != null && !Radio261580.this.statusText.equals(Radio261580.this.getString(R.string.no_track))) {
                            Radio261580.this.setTrackTitle("");
                            break;
                        }
                        break;
                    // Preparing is treated like playing for the buttons, shows the service's
                    // now-playing text and restarts the counters at "0:00".
                    case Preparing:
                        if (Radio261580.this.audioService != null) {
                            Radio261580.this.setTrackTitle(Radio261580.this.audioService.getNowPlayingText());
                        }
                        Radio261580.this.updatePlayPauseButtons(true);
                        if (Radio261580.this.blinker != null && Radio261580.this.timeCurrent != null) {
                            Radio261580.this.blinker.stop();
                            Radio261580.this.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (Radio261580.this.progressBar != null) {
                            Radio261580.this.progressBar.setProgress(0);
                        }
                        Radio261580.this.setTimeText("0:00");
                        break;
                    case Playing:
                        Radio261580.this.updateNowPlayingUi();
                        Radio261580.this.updatePlayPauseButtons(true);
                        if (Radio261580.this.blinker != null && Radio261580.this.timeCurrent != null) {
                            Radio261580.this.blinker.stop();
                            Radio261580.this.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused leaves the time where it is and starts it blinking.
                    case Paused:
                        Radio261580.this.updatePlayPauseButtons(false);
                        if (Radio261580.this.blinker != null) {
                            Radio261580.this.blinker.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = Radio261580.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Positions are formatted by TimeFormatter for the time text; the seek bar is
                // updated only when one has been found.
                if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio261580.this.progressBar != null) {
                        int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                        Radio261580.this.progressBar.setProgress(position);
                        Radio261580.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                        Radio261580.this.setTimeText(TimeFormatter.format(position));
                    }
                    return;
                }
                if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text while stopped becomes blank
                    // if the title is not no_track, so a stopped player does not keep showing a
                    // track name.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Radio261580.this.getString(R.string.no_track);
                    } else if (Radio261580.this.audioService != null && Radio261580.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio261580.this.statusText != null && !Radio261580.this.statusText.equals(Radio261580.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Radio261580.this.setTrackTitle(nowPlayingText);
                } else if (!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                        String message = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                        if (message != null) {
                            Radio261580.this.setTrackTitle(message);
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
     * Reconciles each playlist item's cache record with the files on disk and with what the
     * service is doing, in the background, returning whether anything changed so onPostExecute can
     * redraw the list. The loop checks isCancelled on each item, so a cancel in onStop ends it
     * early.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio261580 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            int count;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean currentIsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared against
                    // AudioItem.empty(), so none counts as current.
                    AudioItem currentServiceItem = currentIsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item;
                        if ((item = activity.playlist.getItem(i)) == null) {
                            continue;
                        }

                        String source = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentServiceItem);
                        CacheItem cacheItem;
                        if (activity.cacheService.isItemPresent(source)) {
                            cacheItem = activity.cacheService.getItem(source);
                            if (cacheItem.pinned) {
                                // A cached flag is kept only when the
                                // file still exists.
                                if (!activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(source, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(source, true);
                                } else {
                                    activity.cacheService.setItemState(source, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Queued downloads start only with a network and only for
                            // downloadable, non-live items. A record left PLAYING or STREAMING for
                            // any item other than the service's current one becomes STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentIsPlaylist || !isCurrentItem)) {
                                activity.cacheService.setItemState(source, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused.
                        if (currentIsPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(source, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(source, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(source, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left alone.
                    count = activity.playlist.size();

                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem item;
                        if ((item = activity.playlist.getItem(j)) == null) {
                            continue;
                        }

                        String source = item.uri;
                        CacheItem cacheItem;
                        if (activity.cacheService.isItemPresent(source)) {
                            cacheItem = activity.cacheService.getItem(source);
                            if (cacheItem.pinned) {
                                if (!activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(source, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(source, true);
                                } else {
                                    activity.cacheService.setItemState(source, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
