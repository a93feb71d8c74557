/*
 * Runs a radio playlist screen: a list of tracks plus play, pause and stop controls whose actual
 * playback happens in a bound AudioService that is driven by action intents. The playlist is
 * either built at once from resource arrays, or loaded or expanded by the playlist manager
 * service, which answers with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist for both the list adapter and the audio service. Playback state comes back the same
 * way: audioConnection reconciles playlists on connect, and AudioServiceReceiver updates the
 * title, elapsed time, buttons and blink while the service plays this playlist. onStart binds and
 * registers the receivers and onStop undoes both, so every service-dependent path must tolerate a
 * null audioService. Track details use two managed dialogs, a progress dialog that launches a
 * background lookup and a result dialog filled from shared trackInfo fields that survive rotation
 * through the saved bundle.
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
 * Acts as its own click listener for the control buttons and as both the item-click and
 * context-menu listener of the adapter, which is why refreshList passes this three times to
 * PlaylistAdapter.
 */
public class Radio261472 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * A value of -1 means no station was chosen yet; onCreate replaces it with
     * StationNames.getDefaultId, and the share paths use it to name the station when there is no
     * track text.
     */
    int themeIndex = -1;
    /**
     * Holds the ringtone kind (1 ringtone, 2 notification, 3 alarm) while a permission dialog,
     * system request or settings screen is open, so the choice survives the round trip; -1 means
     * nothing is pending and every outcome resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the item awaiting a ringtone permission; it is set and cleared together
     * with pendingRequestCode, and onActivityResult only resumes when both differ from -1.
     */
    private int pendingItemIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast instance is reused by showToast, so repeated shuffle or repeat messages update its
     * text instead of creating a new Toast each time.
     */
    private Toast toast = null;
    /**
     * Text color painted on the control icons and texts; the initial constant stays in effect
     * until applyToolbarColor assigns a theme or swatch color.
     */
    private int toolbarTextColor = -536870913;
    /**
     * Accent variant computed in applyToolbarColor, falling back to toolbarTextColor when no
     * toolbar theme resolves.
     */
    private int toolbarTextColorAlt = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean audioBound = false;
    /**
     * Guards against a second bindService while a bind is in flight; onStart and playTrack both
     * check it, and onStop clears it together with audioBound.
     */
    private boolean audioBindRequested = false;
    /**
     * The ringtone, notification and alarm flags are only read, never reassigned here, so with
     * these values onCreateContextMenu adds none of those three entries and the matching context
     * cases do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * When true the context menu offers a share entry built by buildNowPlayingText.
     */
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with its own
     * icon or removed from the menu.
     */
    private boolean showShareAction = true;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;
    private ImageButton stopButton;
    private android.widget.SeekBar seekBar;
    /**
     * The activity's copy of the list; it may be replaced by the service's instance on connect or
     * by the manager's result after a load or expand, and may be null until the first load
     * arrives.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reference to the refresh menu item, whose expanded action view serves as the progress
     * indicator; it is null before the options menu exists or when no refresh action is needed.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh progress made before refreshItem existed, so
     * onCreateOptionsMenu can honor it once the menu is built; it is also saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the playlist comes from the manager, telling onCreateOptionsMenu to keep the
     * refresh item instead of removing it.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe tracks that must be expanded by the playlist manager;
     * it drives loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Visibility phase of the elapsed-time blink; the blink runnable applies it and then flips it,
     * so the first tick hides the text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; task callbacks use it
     * to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * consumed once by whichever of refreshList or onServiceConnected first sees both a playlist
     * and the service.
     */
    private int autoPlayTrack = -1;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    private TrackInfoLoader infoHolder;
    /**
     * Connection to AudioService: on connect it refreshes the playback UI, starts the blink when
     * this playlist is paused, reconciles the two playlists and handles a pending auto-play.
     */
    private android.content.ServiceConnection audioConnection = new android.content.ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, and the null checks that follow
            // allow for get() yielding null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            // Runs before reconciliation, so title, elapsed time and buttons already reflect the
            // service; it changes nothing unless the service plays this playlist.
            updatePlaybackUi();

            // A service that is paused on this playlist has the elapsed time blink, so the blink
            // is started as soon as the connection is known.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Reconciliation needs an activity playlist; when the connection arrives first, the
            // later PLAYLIST_LOADED broadcast performs the equivalent hand-over.
            if (playlist != null) {
                if (audioService != null) {
                    // Retrieve the service's playlist and then set it.
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // A missing or empty service playlist is replaced by this one in the else
                    // branch; a nonempty one is only adopted when it is the same list, and a
                    // different list is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // There is a playlist in the service.
                        if (playlist.isSameAs(servicePlaylist)) {
                            // Adopting the service's own instance means index and state changes
                            // made by the service are seen directly by the activity and its
                            // adapter.
                            playlist = servicePlaylist;
                            // Every place that hands a playlist to the service sets this same
                            // player type value and turns auto-play off.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // No playlist in the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    if (autoPlayTrack >= 0) {
                        // Starts the requested track only when the service is idle or paused on
                        // some other playlist, so a paused session of this list is not restarted.
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        // The request is consumed even when the condition above declined to play,
                        // so it never fires twice.
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and the methods
            // that use it do not check audioBound.
            audioBound = false;
        }
    };

    /**
     * Set by audioConnection and nulled in onDestroy; nearly every control path checks it, since
     * before the connection arrives commands cannot be sent.
     */
    private AudioService audioService;

    /**
     * Fields shown in the track info dialog; they are filled by showTrackInfo or the file lookup
     * callback and saved in onSaveInstanceState so the dialog can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the dialog's description; it is written to the bundle only while the
     * dialog is showing, otherwise onCreate reads the default 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a lookup is in progress, and it is
     * saved so a recreated activity knows one was running.
     */
    AudioItem pendingItem;
    /**
     * Background lookup owned by dialog 3; canceling that dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * Declared volatile since task callbacks may touch related state off the main thread;
     * isNewHtml compares stream URIs against it, and it is carried through the saved bundle.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTrackTitle; the Stopped handling and the now-playing handler compare
     * it against the no_track string.
     */
    private String statusText;
    private boolean cacheBound;

    /**
     * Connection to AudioCacheService; on connect it points the service at its cache file and
     * preloads this activity's cache file.
     */
    private android.content.ServiceConnection cacheConnection = new android.content.ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The two file names are passed as fixed strings, so every instance of this activity
            // shares the same cache files.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261472_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnecting also drops infoHolder along with the bound flag.
            infoHolder = null;
        }
    };

    /**
     * Cache service reference used by the download, delete and progress context actions; when null
     * those actions fall back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Blinks the elapsed-time text while playback of this playlist is paused; start is called on
     * pause, and the Playing, Preparing and Stopped handlers stop it and force the text visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily elsewhere, so before the first setCurrentTimeText there
            // is nothing to blink.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the position display once and reschedules itself every 1000 ms only while the
     * service reports playing, so it stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Retrieve the current playback position.
                if (seekBar != null) {
                    // A position of -1 means the player has not started; the display shows 0:00 in
                    // that case.
                    int timeInMillisecs = audioService.getPosition();
                    if (timeInMillisecs != -1) {
                        // Update the SeekBar and the elapsed time.
                        seekBar.setProgress(timeInMillisecs);
                        setCurrentTimeText(TimeFormatter.format(timeInMillisecs));
                    } else {
                        seekBar.setProgress(timeInMillisecs);
                        setCurrentTimeText("0:00");
                    }

                    // The seekBar is only looked up in the Stopped broadcast handler and is nulled
                    // in onStop, so until then the branch below drives only the text.
                    if (audioService.isPlaying()) {
                        // Update the SeekBar after 1 second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // There is no SeekBar, so just update the elapsed time.
                    int timeInMillisecs = audioService.getPosition();
                    if (timeInMillisecs != -1) {
                        setCurrentTimeText(TimeFormatter.format(timeInMillisecs));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update the elapsed time after 1 second.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @SuppressWarnings("StringBufferReplaceableByString")
    private String buildNowPlayingText(AudioItem item) {
        String msg = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += (", " + album);
                        }

                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                msg = title;

                // hasShareableUri decides whether the link is included; when it is, a title Song
                // with URI u becomes Song u before wrapping.
                if (item.hasShareableUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }

                    msg += item.uri;
                }
            } else {
                // With no title the message is just the item's URI, or stays empty when that is
                // empty too.
                String albumUrl = item.uri;
                if (albumUrl != null && albumUrl.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Ensures the storage permission before setting a ringtone of the given type (1 ringtone, 2
     * notification, 3 alarm) for a playlist item. When already granted it applies at once;
     * otherwise it asks, optionally after a rationale dialog, and onRequestPermissionsResult
     * finishes the job using the type as request code.
     */
    private void checkRingtonePermission(int type, int itemIndex) {
        // Stored first so the dialog callbacks and onRequestPermissionsResult can recover the
        // choice after the asynchronous round trip.
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;

        int permissionCheck;
        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown only when the platform says the user declined before;
            // its OK button then issues the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            // OK requests the permission with pendingRequestCode as request code,
                            // which still holds the type set at the start of this method.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Ask for permission
                                ActivityCompat.requestPermissions(Radio261472.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // Cancel and any other button drop the pending request, since no
                                // permission result will arrive.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                // Dismissing the dialog by back or outside touch also clears the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // The request code is the ringtone type, so onRequestPermissionsResult can map 1,
                // 2 or 3 back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // The case numbers match the context-menu group ids and the request codes used
                // above.
                case 1: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            // With permission already present the request is complete, so the pending values are
            // cleared here.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON copy of this playlist, accepting it
     * only if younger than timeout milliseconds. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long timeout) {
        Intent req = new Intent("com.teldalio.musicradio.Radio261472.PlaylistManager.action.LOAD", null, this, Radio261472_PlaylistManager.class);
        req.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261472_playlist.json");
        req.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(req);
    }

    /**
     * Shows stream details for item: clears the pending lookup, then on the main thread removes
     * the progress dialog, fills the trackInfo fields from the item and status, and opens dialog
     * 2, whose onPrepareDialog renders them.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus status) {
        // Cleared before posting, so a cancel of the progress dialog racing with this result no
        // longer finds a task to cancel.
        pendingTask = null;
        pendingItem = null;

        //noinspection ConstantConditions
        if (handler != null) {
            // Posted so the dialog work runs on the main thread, whichever thread delivers the
            // status.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing dialog 3 makes onCreateDialog build a fresh
                    // one for the next lookup.
                    removeDialog(3);

                    String shoutcast = "";

                    // An identity comparison, so only the instance returned by empty() counts as
                    // no status.
                    if (status != null && status != StreamStatus.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // With a current song the title becomes the item title, a blank line, then
                        // the song; for example Station and Live Set give Station, two line
                        // breaks, Live Set.
                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + status.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online value selects the online string; the listener, peak,
                        // max and bitrate lines follow on separate lines.
                        int statusResId = status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        shoutcast = getString(statusResId) +
                                newLine +
                                getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, status.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, status.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, status.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked because a stream has none;
                    // onPrepareDialog hides the rows for blank values.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Saved in onSaveInstanceState, so a rotation while the dialog is open reopens
                    // it with the same values.
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which can
     * be a different object, then persists it under PLAYLIST_MODE and shows msg as a toast when
     * non-empty; the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // The service may hold another playlist instance, or one for a different list, and it
        // receives the mode as well.
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences pref = getAudioPreferences();

        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on the calling thread, so the stored mode is current
                // before the toast appears.
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode, but the service is updated through
     * setRepeatMode and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences pref = getAudioPreferences();

        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener that switches on the button id, while back or outside
     * touches reach cancelListener; callers use this to clear their pending state on every non-OK
     * outcome.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service is on
     * this playlist, play otherwise; both views are looked up lazily and may be absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true for a non-null URI that differs from lastBadHtml; with lastBadHtml null every
     * non-null URI qualifies. onPrepareDialog uses it to choose between a live lookup and an empty
     * status.
     */
    private boolean isNewHtml(String info) {
        return info != null && !info.equals(lastBadHtml);
    }

    /**
     * Used on API 23 and later when the app may not write system settings: it stores the pending
     * choice and asks for confirmation, then OK opens the system write settings screen for this
     * package with request code 50. onActivityResult(50) checks again and continues into
     * checkRingtonePermission.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.teldalio.musicradio"));

                        // Request code 50 is the one onActivityResult waits for.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // Declining ends the flow, so the pending choice is dropped.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        String message = this.getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, listener, cancelListener);
    }

    // Hands the reloaded playlist to the audio service, keeping the current track where possible.
    private void replaceAudioPlaylist(Playlist newPlaylist) {
        // When the service holds a list that is neither the activity's playlist object nor the
        // same list as newPlaylist, the service is left untouched. Otherwise the current position
        // is carried over: the service's index if its item is still the one playing, else a search
        // in newPlaylist by item, then by URI. The playback state is copied and the list handed to
        // the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches((Object) playlist)) {
                    // The service is playing a different list, so replacing it would interrupt
                    // unrelated playback.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 4 but a different item now playing; the playing item
                    // is searched in the new list, first by identity and then by URI, giving -1 if
                    // absent.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is invalid, including -1, leaves the new list's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the state lets the list adapter show the same playing or paused marker
                // after the swap.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast is created once and its text
     * replaced on each call.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Resolves the control text color (from the toolbar theme when -1 is passed, otherwise the
     * given value) and its accent variant, then paints the play, pause and stop icons and the
     * title and time texts with it.
     */
    private void applyToolbarColor(int textColorPrimary) {
        // When -1 is passed and no toolbar theme attribute resolves, the previous color is kept.
        if (textColorPrimary == -1) {
            // Get primary color variant.
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Find the text color to use on top of the toolbar color.
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarTextColor = textColorPrimary;
        }

        toolbarTextColorAlt = toolbarTextColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // getAccentColor receives toolbarTextColor as its fallback, so the alternate color
            // always has a value.
            toolbarTextColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
        }

        // Apply to play-pause buttons.
        ImageView imageView = (android.widget.ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape but replaces its pixels with the solid color.
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (android.widget.ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply to title and elapsed time.
        TextView textView = (android.widget.TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (android.widget.TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        // Apply to the stop button.
        imageView = (android.widget.ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends a playlist item to SetRingtoneService after checking, in order, that external storage
     * is mounted, a playlist and valid item exist, the item is not a live stream and, for the
     * ringtone type only, that the device has a phone radio. Each failure shows a long toast
     * naming the problem.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // Only MEDIA_MOUNTED passes; read-only or absent storage ends at the final toast.
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    // A live stream has no finite file to install as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are still allowed on devices without
                    // telephony.
                    if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set the selected track as the ringtone
                    Intent req = new Intent(this, SetRingtoneService.class);
                    // The folder travels with the item so the service can locate the track file;
                    // success or failure comes back as SetRingtoneReceiver broadcasts.
                    req.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                    req.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    req.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(req);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the elapsed-time view on first use and ignores the text when the layout has no such
     * view.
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
     * Starts the track at index: marks it current in the activity's playlist, fetches the item
     * through the adapter, hands the playlist to the service and sends a play action with
     * TRACK_INDEX. It binds when not yet bound and otherwise refreshes the UI at once; with no
     * adapter item or no service nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;

        // The item comes from the adapter, so refreshList must have installed one first.
        PlaylistAdapter adapter = (com.teldalio.musicradio.PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action is started as a service command, so playback can continue after the
            // activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi fetch the new now-playing text from
            // the service, since it only sets the title when this reference is null.
            trackTitleView = null;

            // Binding uses the same play intent; onServiceConnected then refreshes the UI once the
            // connection arrives.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText, which is saved across rotation and compared in the Stopped
     * handling, then shows it when the title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws,
     * and all callers here pass one of the three supported constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String s = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return s;
    }

    private static String getEventName() {
        // Lowercasing Radio gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts an EXPAND job in the playlist manager: an empty named playlist carrying the current
     * shuffle mode is registered as the manager's current list, and the resource array ids
     * describe the tracks. The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh
     * progress stays visible until one of them hides it.
     */
    private void expandPlaylist() {
        // Execute the PlaylistManager task; the result is sent in a broadcast
        Intent req = new Intent("com.teldalio.musicradio.Radio261472.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261472_PlaylistManager.class);

        // Built without tracks; the manager fills it from the arrays passed below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Radio261472/radio_playlist_18";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist updatedPlaylist = builder.build();
        // The list travels through this static setter rather than the intent, so it must be set
        // before startService.
        Radio261472_PlaylistManager.setCurrentPlaylist(updatedPlaylist);

        req.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261472_track_files);
        req.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261472_track_titles);
        req.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261472_track_descriptions);
        req.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261472_track_types);
        req.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261472_playlist.json");
        // Asks the manager to write the expanded list to the JSON file, so the next loadPlaylist
        // can use it within its age limit.
        req.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(req);

        // Shown immediately, or deferred through startProgressWhenReady if the menu is not built
        // yet.
        showRefreshAction();
    }

    /**
     * Installs the adapter on first use or gives it the current playlist, restores the saved
     * scroll position and then handles any pending auto-play. Returns early when the recycler view
     * does not exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap the playlist, so list listeners stay
        // wired to this activity.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261472);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // retrieve the saved index of the first item to show
        restoreListPosition();

        // Auto-play starts only when the service is stopped, or paused on another playlist, so a
        // paused session on this list is not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // The same rule as in onServiceConnected: play only when the service is idle or
                // paused on another list.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed whether or not playback started.
                autoPlayTrack = -1;
            } else {
                // Without a specific track or a pending auto-play there is nothing more to do, and
                // autoPlayPending is left as is.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Preferences file that holds the shuffle and repeat choices, shared by name rather than tied
     * to this activity.
     */
    private android.content.SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in priority order: the activity's playlist, else the service's
     * mode, else SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Scrolls the list back to the first position stored under listIndex in this activity's own
     * preferences, 0 when nothing was saved.
     */
    private void restoreListPosition() {
        // retrieve the saved index of the first item to show
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // An index beyond the current list length is handed to scrollToPosition unchanged.
            int index = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, plus the playlist's playback state and current
     * track when a playlist exists; runs on pause and before a refresh so restoreListPosition can
     * return there.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is completely visible, for example on an empty list,
            // and is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            android.content.SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                android.content.SharedPreferences.Editor ed = pref.edit();

                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * False whenever the service or the activity's playlist is missing; otherwise the answer
     * depends on isSameAs, not on object identity.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Below API 23 the write-settings permission does not need a runtime grant, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but NONE;
     * it gates the ringtone context entry and setAsRingtone's ringtone type.
     */
    private boolean isGsmPhone() {
        boolean result = true;

        // Check whether to show the set ringtone option
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh progress by expanding the menu item's action view; if the menu does not
     * exist yet, the flag makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if present and always clears the deferred request, so a menu
     * built later does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Syncs the controls with the service only while it plays this playlist: title if not yet
     * shown, elapsed time, buttons, and the one-second updater when playing. With no track the
     * time reads 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when the cached view is null, which playTrack and
                // onStop arrange.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means the player has not started, shown as 0:00.
                int timeInMillisecs = audioService.getPosition();

                // Set the current time to the correct elapsed time,
                // based on whether the player has been started.
                if (timeInMillisecs != -1) {
                    setCurrentTimeText(TimeFormatter.format(timeInMillisecs));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Schedules the updater only when the time view exists and playback is running;
                // the updater keeps rescheduling itself until playback stops.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Update the elapsed time after 1 second.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Called in both branches, so the buttons follow the service whenever it plays this
            // list.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to write the current list to the JSON file; the resulting
     * PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylist() {
        Intent req = new Intent("com.teldalio.musicradio.Radio261472.PlaylistManager.action.SAVE", null, this, Radio261472_PlaylistManager.class);
        req.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261472_playlist.json");
        // The manager takes the list from this static setter, so it must be set before the service
        // starts.
        Radio261472_PlaylistManager.setCurrentPlaylist(playlist);
        startService(req);
    }

    /**
     * Plays the tapped row; negative indexes are dropped before playTrack sees them.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row: the group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the position, which
     * onContextItemSelected decodes.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Out-of-range positions or a missing playlist leave the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is only offered when the row has an item, since the lookup needs
                // its URI and type.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone is offered only on devices with telephony.
            if (ringtoneEnabled && isGsmPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261472_activity_title);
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

    private static boolean enabled = true;
    /**
     * Shared by all instances, so the reachability check does not depend on any single activity.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Completes the write-settings detour: request code 50 resumes the ringtone flow if permission
     * was granted, otherwise the pending choice is dropped. Other codes reach only the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both pending values must be set; a lost choice means there is nothing to
                    // continue.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        checkRingtonePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators; play, pause and stop need
     * a connected service, while previous and next fall back to moving the local playlist cursor
     * without playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            RecyclerView.Adapter adapter;

            int viewId = view.getId();

            // Play resends the whole playlist and its current index, so the service restarts on
            // this list even if it was playing another.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Defaults to track 0 when there is no playlist; the playlist's current index
                    // is used otherwise.
                    int currentPlayingTrack = 0;

                    if (playlist != null) {
                        currentPlayingTrack = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", currentPlayingTrack);
                    intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pass the pause command to the background service
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // Pass the stop command to the background service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on this list the command goes to it; otherwise only the
                // highlighted row changes and nothing plays.
                if (isPlayingThisPlaylist()) {
                    // Pass the previous command to the background service
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Moves the local cursor and redraws the list so the new current row is
                    // marked.
                    if (playlist != null) {
                        playlist.previous();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Pass the next command to the background service
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Advancing with MANUAL as the reason, which Playlist may treat differently
                    // from an automatic advance.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than
                // SEQUENTIAL turns shuffle off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Toggle shuffle on.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Toggle shuffle off.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; with no playlist the mode counts
                // as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF: {
                        // Toggle repeat OFF to ONE.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        // Toggle repeat ONE to ALL.
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        // Toggle repeat ALL to OFF.
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context action using the group id as the action code and the item id as the
     * playlist position; unknown groups and id -1 go to the base class. Every handled group
     * returns true, even when its guard stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId;
        Intent intent;
        RecyclerView.Adapter adapter;
        int itemIndex = item.getItemId();

        // An item id of -1 carries no position, so such items belong to the base class.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        groupId = item.getGroupId();

        switch (groupId) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // The write-settings check comes first; only after it passes does
                    // checkRingtonePermission ask for storage access.
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;

            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null) {
                        // Stored for onPrepareDialog of dialog 3, which starts the lookup once
                        // that progress dialog is shown.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }

                break;
            }

            case 4: {
                // Share
                if (shareEnabled) {
                    Intent share = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);

                        if (selectedItem != null) {
                            // When the item has neither title nor URI the wrapped text still reads
                            // as listening to nothing, so the fallback below only applies if the
                            // message is empty.
                            String msg = buildNowPlayingText(selectedItem);

                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }

            case 11: {
                // Download the track, then play it.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // The cache service fires this PendingIntent after the download, so it
                        // carries everything needed to play the item: track index, player type,
                        // playlist id, manager preferences name and title.
                        int requestCode = RequestCodes.next();
                        String key = selectedItem.uri;
                        String title = selectedItem.title;

                        // The play action is fixed here rather than taken from a connected
                        // service, since audioService may be null.
                        Intent req = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                        req.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemIndex);
                        req.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            req.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", playlist.id);
                        }

                        req.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261472_PlaylistManager.getPreferencesName());

                        if (title != null && !title.isEmpty()) {
                            req.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                        }

                        // A second PendingIntent lets the service reload this playlist from its
                        // JSON file when it needs it.
                        Intent refreshIntent = Radio261472_PlaylistManager.createLoadIntent(this, "Radio261472_playlist.json");
                        req.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), refreshIntent, 0));

                        // Flags 0 means a matching existing PendingIntent is returned as is rather
                        // than updated with these extras.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, req, 0);

                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with autoplay
                            // enabled.
                            if (audioCacheService != null) {
                                // Download the file, then play it.
                                audioCacheService.downloadItem(key, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", key);
                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", pendingIntent);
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

            case 12:
                // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // The same download request without autoplay, direct when bound and via a
                        // DOWNLOAD intent otherwise.
                        if (audioCacheService == null) {
                            intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }

                break;

            // Canceling needs the bound cache service; without one the selection does nothing.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;

            // Both groups simply play the selected position.
            case 14:
            case 15: {
                // Play
                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // Pause and stop act only when the selected row is the current track of the playlist
            // the service is playing; otherwise nothing is sent.
            case 16: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 17: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 18: {
                // Remove from cache
                if (audioService != null && playlist != null) {
                    // Tracks whether any cache record changed, so the list is redrawn only when
                    // needed.
                    boolean changed = false;

                    // Resetting the player applies only when the service plays this playlist and
                    // the item is current; otherwise only the cached progress is cleared.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Force the service to stop playback and release any resources.
                        audioService.stopPlayback();

                        // Progress is reset after stopping, so the current track restarts from the
                        // beginning when played again.
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: {
                // Delete
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemIndex);

                    if (selectedItem != null) {
                        // Deletion goes through the bound cache service when present, else a
                        // DELETE intent starts it.
                        if (audioCacheService == null) {
                            intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen: inflates the radio controls into the stub, wires the buttons, prepares
     * the list, restores saved dialog and title state, then either builds the playlist from
     * resources, loads a saved copy, or joins a load already in progress. It finishes with volume
     * routing, the banner ad and toolbar coloring.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        if (isToolbarEnabled()) {
            setToolbarTitle(R.string.Radio261472_activity_title);
        }

        // Inflate the radio controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from the radio_controls layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);

            // If inflation yields no view the stub is hidden so it takes no space.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check here, so the layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row changes do not resize the recycler itself, which lets it skip relayout of its own
        // bounds.
        recyclerView.setHasFixedSize(true);

        // our adapter will be set later
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation resolves the default station; the value is not saved across
        // rotation.
        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultId(this);
        }

        // Set when a track lookup was running at save time; it changes the age limit for the saved
        // playlist below.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must stay identical to the ones written in onSaveInstanceState, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means the progress dialog was up; the restored dialog's
            // onPrepareDialog restarts the lookup for it.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text before the service connects, so the control strip is not
            // blank after rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags are restored so the menu shows progress and the refresh item again
            // after rotation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine whether there is a specific track to play at the beginning.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no specific track is requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // No load or expand job is running, so this activity decides how to obtain its list.
        if (!Radio261472_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261472_track_types, R.array.Radio261472_track_files);

            // Expandable lists come from the manager: first a saved copy is tried, and
            // PLAYLIST_NOT_LOADED falls back to a full expand.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Try to load a saved copy of the playlist before expanding it.
                long timeout = (showingTrackInfo || gettingTrackInfo) ? 0 : 24*60*60*1000;  // 24 hours
                // The limit is 24 hours, 24*60*60*1000 = 86,400,000 ms, or 0 when track info was
                // open or being fetched.
                loadPlaylist(timeout);
            } else {
                // Non-expandable lists are built directly from the resource arrays and shown
                // without going through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Radio261472/radio_playlist_18";

                builder = builder.addTracks(this,
                        R.array.Radio261472_track_files,
                        R.array.Radio261472_track_titles,
                        R.array.Radio261472_track_descriptions,
                        R.array.Radio261472_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                // Repeat starts OFF and shuffle follows getPlaylistMode, matching the values the
                // manager paths apply.
                playlist = builder.build();

                refreshList();
            }
        } else {
            // PlaylistManager is currently loading or expanding.

            // We may have just been rotated or created and a load or expand is in progress.
            // Remember that so we show the Refresh action.
            if (savedInstanceState == null) {
                // Only do this if it's a newly created activity, not one being recreated.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio261472_track_types, R.array.Radio261472_track_files);
                // A fresh activity that joins a running job still needs the refresh item; a
                // recreated one already has the flags from the bundle.
                needRefreshAction = playlistExpandable;
            }

            // Only an expand shows progress; a plain load completes without it.
            if (Radio261472_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Control media player volume with hardware buttons while the activity is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor resolve the text color from the toolbar theme;
        // onToolbarSwatchReady may repaint later.
        applyToolbarColor(-1);
    }

    private int displayRotation = -1;

    /**
     * Creates the managed dialogs: 3 is the progress dialog for a running lookup, and 2 shows the
     * gathered track info. The platform recreates managed dialogs after rotation and calls
     * onPrepareDialog again, which is why the lookup starts there and not here.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog;

        switch (id) {
            // Indeterminate progress, since the lookup reports no fraction.
            case 3: {
                android.app.ProgressDialog servicedialog = new android.app.ProgressDialog(this);

                dialog = servicedialog;
                servicedialog.setMessage(getString(R.string.getting_track_info));
                servicedialog.setIndeterminate(true);
                servicedialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(android.content.DialogInterface arg0) {
                        // Canceling stops the lookup and removes the dialog; if the result already
                        // cleared pendingTask, nothing is done.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }

            break;

            case 2: {
                // Inflated without a parent because the AlertDialog supplies the container; the
                // view is kept in trackInfoView for onPrepareDialog and for saving the scroll
                // position.
                trackInfoView = android.view.LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(android.content.DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later rotation does not
                                // reopen a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            // Unknown ids go to the base class.
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the options menu, then either pins share to the toolbar or removes it, and either
     * keeps refresh and replays a deferred progress request or removes it and forgets the item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the item is always shown as an action and gets this screen's icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Have our own icon.
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Holding refreshItem lets showRefreshAction and hideRefreshAction work on it later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu existed or restored from the bundle.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Nulled so the show and hide helpers do nothing when there is no refresh item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the item and service references; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu: shuffle and repeat changes without toasts, stop, share and
     * refresh. Repeat items return true only when a playlist exists, and shuffle items fall
     * through to the base class after applying.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent intent;
        String msg;

        switch (itemId) {
            // The jump action only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.shuffle_mode_on:
                // Set shuffle mode on.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                // Set shuffle mode off.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                // Repeat current track indefinitely
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }

                break;

            case R.id.repeat_mode_all:
                // Repeat the playlist indefinitely.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }

                break;

            case R.id.repeat_mode_off:
                // Do not repeat either track or playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }

                break;

            // Stop returns true even when the service is not connected and nothing was sent.
            case R.id.stop:
                // Stop playback.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return true;

            case R.id.share:
                msg = "";

                // Prefers the service's now-playing text whenever it has a track, regardless of
                // which playlist that track belongs to.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as if it were a song.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, trackName);
                    }

                    // The item's URI is appended only when it is marked shareable.
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }

                        msg += currentItem.uri;
                    }
                } else if (playlist != null) {
                    // Without a service track the playlist's current item is described, provided
                    // one is selected.
                    int playlistCurrentIndex = playlist.getCurrentIndex();
                    if (playlistCurrentIndex != -1) {
                        msg = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Last resort is the station name for themeIndex.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(intent);

                return true;

            case R.id.refresh:
                // Save the current scroll position first.
                saveListPosition();

                // Expanding rebuilds the list from the resource arrays and writes a fresh JSON
                // copy; the saved position lets the list return to where the user was.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog each time it is shown and, for the progress dialog, starts the
     * lookup for pendingItem. For dialog 2, each of artist, album, year, stream status and
     * description hides its heading, text and divider when blank.
     */
    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Only filled while showingTrackInfo is set, so a dialog restored after the user
                // closed it is left as is.
                if (showingTrackInfo && trackInfoView != null) {
                    View v;
                    TextView t;

                    t = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        String value = trackInfoTitle;

                        // Null or empty titles fall back to the track_has_no_title string.
                        if (value == null || value.length() <= 0) {
                            value = getString(R.string.track_has_no_title);
                        }

                        t.setText(value);
                    }

                    v = trackInfoView.findViewById(R.id.artist_heading);
                    t = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // An empty or null value hides the heading and text, so the dialog shows only
                    // rows that have data.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.artist_line);
                    if (v != null) {
                        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                            v.setVisibility(View.GONE);
                        } else {
                            v.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    t = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.album_line);
                    if (v != null) {
                        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                            v.setVisibility(View.GONE);
                        } else {
                            v.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    t = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_line);
                    if (v != null) {
                        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                            v.setVisibility(View.GONE);
                        } else {
                            v.setVisibility(View.VISIBLE);
                        }
                    }

                    // Stream status is filled only for live streams and blanked for file lookups,
                    // so this row appears only for streams.
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (v != null) {
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                            v.setVisibility(View.GONE);
                        } else {
                            v.setVisibility(View.VISIBLE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    t = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }

                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }

                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Posted so the scroll runs after the dialog lays out its content;
                            // trackInfoScrollY is 0 for fresh results and the saved value after
                            // rotation.
                            if (scrollView != null) {
                                // Scroll the track information dialog to the same position as before.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_line);
                    if (v != null) {
                        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                            v.setVisibility(View.GONE);
                        } else {
                            v.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Without an item there is nothing to look up, which the else branch reports with
                // a toast.
                if (pendingItem != null) {
                    final AudioItem info = pendingItem;

                    // Live streams are queried for stream status; files have their tags read
                    // either from the app's assets or from their URI.
                    if (info.type.isLiveStream()) {
                        // Get metadata for the live stream
                        if (isNewHtml(info.uri)) {
                            pendingItem = info;
                            // The status listener forwards to showTrackInfo, which switches to the
                            // main thread itself.
                            StreamInfoTask2 streamTask = new StreamInfoTask2(
                                    new StreamInfoTask2.Listener() {
                                        @Override
                                        public final void onStreamStatus(StreamStatus status) {
                                            showTrackInfo(info, status);
                                        }
                                    }
                            );
                            // Stored so a cancel of the progress dialog or onDestroy can stop it.
                            pendingTask = streamTask;

                            streamTask.execute(new String[]{info.uri});
                        } else {
                            // Skips the network query and shows the item's own data with no status
                            // block.
                            showTrackInfo(info, StreamStatus.empty());
                        }
                    } else {
                        // Get metadata for the file
                        pendingItem = info;
                        // One callback serves both asset and URI lookups: it clears the pending
                        // state, drops the progress dialog and shows the results.
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(String title, String album, String artist, String year) {
                                pendingTask = null;
                                pendingItem = null;

                                removeDialog(3);

                                // An empty tag title falls back to the playlist title; album,
                                // artist and year are shown as returned.
                                trackInfoTitle = (title != null && title.length() > 0) ? title : info.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = info.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;

                                showDialog(2);
                            }
                        };

                        // Asset tracks are opened through the AssetManager, optionally under the
                        // playlist folder.
                        if (info.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;

                            try {
                                String path = info.uri;
                                // Example: folder music and URI song.mp3 give the path
                                // music/song.mp3; a null or empty folder leaves the URI as is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset is missing or
                                // compressed, which leads to the error toast below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // The lookup never started, so its pending state is cleared before
                                // the dialog is removed.
                                pendingTask = null;
                                pendingItem = null;

                                //noinspection ConstantConditions
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Radio261472.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files are read from their URI by this task.
                            StreamInfoTask fileTask = new StreamInfoTask(callback);
                            pendingTask = fileTask;

                            fileTask.execute(new String[]{info.uri});
                        }
                    }
                } else {
                    //noinspection ConstantConditions
                    if (handler != null) {
                        // Posted because dialog removal is not done from within its own
                        // preparation.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // There is no track info!
                                Toast.makeText(Radio261472.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request: codes 1, 2 and 3 map to the ringtone, notification
     * and alarm types and apply to the pending item when granted. A denial, or an empty result
     * array from an interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted;

        switch (requestCode) {
            case 1: {
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (permissionGranted) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (permissionGranted) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (permissionGranted) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every code, including unrelated ones passed to the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the list is expandable, a returning activity syncs with the manager's last job:
     * EXPANDED repeats the expand, SAVED reloads the JSON copy with the 24-hour limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio261472_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist; maximum age 24 hours (in milliseconds).
                loadPlaylist(24*60*60*1000);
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

    /**
     * Stores pending lookup, dialog and refresh state and the title under the keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Saved only while a lookup is running, so onCreate can infer that from the key's
        // presence.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live view only while the dialog is shown; otherwise
        // no key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the current scroll position in the track information dialog.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService once per start with a START intent and registers three local receivers
     * for audio, ringtone and playlist broadcasts, then syncs the UI. Each receiver is registered
     * only when its field is null, and onStop unregisters and nulls it, keeping the pairs
     * balanced.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on each start from the player preferences.
        streamType = PodcastPreferences.getPlayerType(this);

        // Skips binding while a bind is already connected or in flight.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, Radio261472.this, AudioService.class);

            // Set the player type property.
            int playerType = 3;
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", playerType);

            // BIND_AUTO_CREATE creates the service if it is not running, so the connection
            // callback always follows.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Covers state, now-playing text, position, track changes and errors reported by the
            // audio service.
            IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Ringtone results arrive here, but the receiver takes no action on them.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Results of load, save and expand jobs from the playlist manager, including errors.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.teldalio.musicradio.Radio261472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.teldalio.musicradio.Radio261472.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Configure the UI based on currently playing media.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels any cache sync,
     * unbinds the service and unregisters all receivers, then forgets the cached views and hides
     * refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The isSaving check avoids starting a second save while one is running.
        if (playlistExpandable && !Radio261472_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clearing both flags after a completed connection lets the next onStart bind again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so updatePlaybackUi fetches a fresh title after restart and the seek bar is
        // looked up again.
        trackTitleView = null;
        seekBar = null;

        // The progress view belongs to this visible session; onRestart triggers a new job if one
        // is needed.
        hideRefreshAction();
    }

    /**
     * Background color last applied to the control strip.
     */
    private int toolbarColor;

    /**
     * Receives colors from the toolbar swatch: a primary color other than -1 recolors the control
     * strip background, and the text color is applied through applyToolbarColor, where -1 again
     * means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColorPrimary) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            // Change the color of the play-pause buttons container.
            android.widget.LinearLayout buttonsLayout = (android.widget.LinearLayout) findViewById(R.id.music_controls);
            if (buttonsLayout != null) {
                buttonsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColorPrimary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that holds the list, the controls stub and the ad container looked up in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playlist manager results into UI and service updates: a loaded or expanded list
     * replaces the activity's list and is handed to the service; a missing saved copy starts an
     * expand, and an expand error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldalio.musicradio.Radio261472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist is ready.
                // Update the service copy too if it has no playlist or plays this one.
                boolean samePlaylist = true;
                // Computed before the list is replaced: true when the service exists and either
                // has no list or plays the same one as the old playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while playlist still holds the old list, so the user's shuffle choice
                // carries over; repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager publishes its result through this static getter; a null result
                // leaves everything unchanged.
                Playlist updatedPlaylist = Radio261472_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList, so any auto-play in refreshList sees the service
                    // already holding this list.
                    replaceAudioPlaylist(playlist);

                    refreshList();

                    // A freshly loaded list is written back, renewing the saved copy.
                    savePlaylist();

                    // When the service was on this list it is also given the new instance
                    // directly, keeping both sides on one object.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the blink if the service is paused on this list, since the time
                    // view may have been reset.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.teldalio.musicradio.Radio261472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy within the age limit, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.teldalio.musicradio.Radio261472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist is ready.
                // Update the service copy too if it has no playlist or plays this one.
                boolean samePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist updatedPlaylist = Radio261472_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    replaceAudioPlaylist(playlist);

                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden whether or not a list came back, ending the progress started by
                // expandPlaylist.
                hideRefreshAction();
            } else if ("com.teldalio.musicradio.Radio261472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.teldalio.musicradio.Radio261472.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error has occurred.
                String value = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");

                if (value != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus,
                    // so the manager must send one of its names.
                    PlaylistStatus result = PlaylistStatus.valueOf(value);
                    switch (result) {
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

    /**
     * Receives the ringtone service's success and error broadcasts; neither action triggers any
     * work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Mirrors audio service broadcasts onto the controls, but only while the service plays this
     * playlist; broadcasts about another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // State changes switch on the PlaybackState name carried in the STATE extra; valueOf
            // throws for names outside the enum.
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Pausing starts the blink, while Playing, Preparing and Stopped all stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Preparing shows the incoming title, pause button and 0:00 before sound
                    // starts, so the controls react at once.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up here only, on the first Stopped state, and
                        // reset to 0.
                        if (seekBar == null) {
                            seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                // Any state change redraws the list so row markers for playing, paused and stopped
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates come in milliseconds and are formatted for the time text; a
                // missing extra gives 0:00.
                if (seekBar != null) {
                    // Get extra data included in the Intent
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = "";

                // Show the new track title.
                value = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows the no_track placeholder; a real title arriving
                // while stopped is blanked, matching the Stopped handling.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            value = "";
                        }
                    }
                }

                setTrackTitle(value);
            } else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                String value = "";

                // Get extra data included in the Intent
                value = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");

                // Error messages replace the title so the user sees them in the control strip.
                if (value != null) {
                    setTrackTitle(value);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk
     * and, when the service exists, with playback: missing files clear flags or reset DOWNLOADED
     * to NONE, queued items download when online, and only the service's current item keeps a
     * playing, streaming or paused state. It returns whether anything changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground dereferences it without a check.
         */
        Radio261472 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Needs both a playlist and the bound cache service; otherwise it returns false
            // without touching anything.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Read once per run, so a connection change during the loop is not noticed.
                boolean isOnline = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty(), and the current-item branch below also requires
                    // samePlaylist.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;

                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    AudioItem item;
                    String key;
                    CacheItem cacheItem;
                    boolean isCurrentItem;
                    CacheItem.CacheState cacheState;

                    // Checks isCancelled on every item, so a cancel from onStop ends the pass
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            key = item.uri;

                            isCurrentItem = item.isSameAs(currentItem);

                            // Only items that already have a cache record are reconciled; others
                            // are left alone.
                            if (activity.audioCacheService.isItemPresent(key)) {
                                cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.pinned) {
                                    boolean cached;

                                    // A flagged item keeps its flag only with a
                                    // non-empty file name whose file exists; otherwise the flag is
                                    // cleared.
                                    cached = activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // For a DOWNLOADED item a present file sets the flag and a
                                    // missing one resets the state to NONE; changed is set either
                                    // way.
                                    boolean cached;

                                    // A downloaded item is flagged when its file is present,
                                    // and reset to NONE when it is not.
                                    cached = activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                cacheState = cacheItem.state;

                                // Queued items are started only while online, and never for live
                                // streams or items that cannot be downloaded.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start the download immediately.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // If the item isn't currently playing, it should not be marked as such.
                                    if (!samePlaylist || !isCurrentItem) {
                                        // A record still marked playing or streaming for an item
                                        // the service is not playing is reset to STOPPED.
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item gets its live state written, STREAMING or
                            // PLAYING while playing and PAUSED while paused; a stopped service
                            // writes nothing.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState playingState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }

                                    activity.audioCacheService.setItemState(key, playingState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    playingState = CacheItem.CacheState.PAUSED;
                                    changed = true;

                                    activity.audioCacheService.setItemState(key, playingState);
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not running.
                    int count = activity.playlist.size();
                    AudioItem item;
                    String key;
                    CacheItem cacheItem;

                    // Without a service only the file checks run; no playback state is touched.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            key = item.uri;

                            if (activity.audioCacheService.isItemPresent(key)) {
                                cacheItem = activity.audioCacheService.getItem(key);

                                if (cacheItem.pinned) {
                                    boolean cached;

                                    cached = activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                    // A flagged item whose file exists needs no change and skips
                                    // the rest of this iteration.
                                    if (cached) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(key, false);
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached;

                                    cached = activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists());

                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass completed and changed a record; the result is the
         * Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object changed) {
            if (!isCancelled() && (Boolean) changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The cache sync task of this activity; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
}
