/*
 * Drives a radio screen that lists playlist rows in a RecyclerView, binds to AudioService for
 * playback and mirrors its state in the play, pause, stop, time and title controls. The playlist
 * is either built straight from resource arrays or, when expandable, requested from
 * Radio261476_PlaylistManager, whose load, expand, save and error answers come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio service and registers three
 * receivers, and onStop undoes both, so broadcasts and binding callbacks arrive only between those
 * calls. Context-menu actions start track-info lookups behind a progress dialog, share text, drive
 * AudioCacheService downloads, or set a ringtone sound after a write-settings step and then a
 * storage-permission step. Dialog contents, scroll offset and refresh-spinner state are saved in
 * onSaveInstanceState and read back in onCreate.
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
 * Implements the view click, adapter item-click and adapter context-menu callbacks itself, so the
 * control buttons wired in onCreate and the PlaylistAdapter built in refreshPlaylistView both call
 * back into this activity.
 */
public class Radio261476 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Non-null only while registered with the local broadcast manager: onStart creates and
     * registers it, and onStop unregisters it and sets it back to null, so a second onStart cannot
     * register a duplicate.
     */
    private AudioServiceReceiver audioReceiver;

    // The Cache Receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to do
        }
    }

    // The Ringtone Receiver
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset in the following onPause.
     */
    private boolean retaining;
    /**
     * Filled in by cacheServiceConnection and left null otherwise; the cache, download and delete
     * context actions fall back to starting AudioCacheService with an intent whenever this is
     * null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Follows the same register-in-onStart, unregister-and-null-in-onStop cycle as audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Found in onCreate; refreshPlaylistView still tests it for null before touching the adapter.
     */
    protected RecyclerView recyclerView;
    /**
     * Source of the first fully visible row in saveListPosition and the target of the scroll in
     * restoreListPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The track-info layout inflated once in onCreateDialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo* values hold what the track-info dialog displays. showTrackInfo writes them,
     * onPrepareDialog copies them into views, and they travel through the saved-state bundle so a
     * recreated dialog shows the same text without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;
    /**
     * The list this screen shows. It can be replaced as a whole by a load or expand broadcast, or
     * by the service's own matching instance in onServiceConnected, so a reference taken before
     * one of those callbacks can point at an object the screen no longer uses.
     */
    private Playlist playlist;

    /**
     * -1 means not chosen yet; onCreate replaces it with the default station id, and the share
     * paths use its name when they have no other text.
     */
    int stationId = -1;

    /**
     * Reference to the bound audio service; onDestroy sets it to null, while onStop only unbinds.
     */
    private AudioService audioService;
    /**
     * Tracks the binding itself; bindRequested keeps onStart from calling bindService again while
     * a bind is in flight, and onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * -1 in either field means nothing is pending. The pair survives the trip through the
     * permission dialog or the system write-settings screen, so the result callbacks know which
     * sound type and which playlist row to act on.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    /**
     * Non-null while a track-info lookup is wanted or running: onContextItemSelected sets it,
     * onPrepareDialog reads it to start the lookup, showTrackInfo or a failed open clears it, and
     * onSaveInstanceState stores it for onCreate to read back.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * A single Toast is created lazily and reused, so a new message replaces the text of the same
     * toast instead of stacking another one.
     */
    private Toast toast = null;

    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Background color taken from the toolbar swatch and applied to the music controls;
     * toolbarThemeColor tints the control icons and text, and accentColor is derived from it in
     * applyToolbarColor.
     */
    private int toolbarColor;
    private int toolbarThemeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Each show* flag is checked twice: once when the context menu or options menu is built and
     * again when the matching item is handled.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Next visibility the blink runnable applies to the time view; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from the lookup
     * callbacks change the dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Row to start once both the playlist and the audio service are available. It comes from the
     * launching intent's AutoPlayTrack extra, -1 means none, and it is reset to -1 after the first
     * attempt in whichever of onServiceConnected and refreshPlaylistView sees both first.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Mirrors the text last given to setTrackTitle, so it can be saved across recreation and
     * compared with the no_track string.
     */
    private String statusText;

    /**
     * Each half of the pending auto-play needs both the service and the playlist, so this callback
     * and refreshPlaylistView contain the same start logic and whichever runs second carries it
     * out.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {

            // The binder carries a reference to the service; audioService can still be null after
            // this get(), which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Make sure GUI is up to date
            syncPlaybackUi();

            // If playlist is currently playing and paused, make sure the time is blinking
            if(audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if(playlist != null && audioService != null)
            {
                // An empty service queue (null or size 0) receives this screen's playlist with the
                // auto-play flag switched off.
                final Playlist newQueue = audioService.getPlaylist();
                if(newQueue == null || newQueue.size() == 0)
                {
                    // The audio service is not currently managing a playlist, so we might as well use our own.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // The audio service is currently managing a playlist. If it matches ours, use that one.
                    if(playlist.isSameAs(newQueue))
                    {
                        playlist = newQueue;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Tell the adapter about this new Playlist
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(newQueue);
                        }

                    }
                }

                // Example: launched with AutoPlayTrack=4. If the service is stopped, row 4 starts;
                // if it is paused on this same playlist, nothing starts and the paused position
                // stays; if it is paused on another playlist, row 4 replaces it; if it is playing
                // anything, nothing starts.
                if(autoPlayTrackIndex >= 0)
                {
                    // Auto-play is pending. Let's get it started.
                    if(audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrackIndex);
                    }

                    // We don't plan to use auto play again, even if we configure this service again
                    autoPlayTrackIndex = -1;

                    // Also, if a services configuration WITHOUT autoplay was pending, cancel it
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    // An auto play was pending. Let's get it started (starting from the
                    // beginning of the list).
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag changes here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {

            // Same binder convention as the audio connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switches the service to the shared cache file before preloading this screen's own
            // cache file.
            audioCacheService.changeCurrentFile("audio_cache.dat");

            // Load the cache file of this activity
            audioCacheService.preloadFile("Radio261476_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Builds the listening_to text for one item. The title gets a parenthesised tail from album,
     * artist and year in that order, each present one separated by a comma and space; a title-less
     * item falls back to its uri. A null item, or one with neither title nor uri, formats
     * listening_to with an empty string.
     */
    private String describeNowPlaying(final AudioItem item)
    {
        String listeningTo = "";

        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)";
                // with only an artist "B" it gives "Song (B)"; with no tags the title stays
                // "Song".
                if(hasAlbum || hasArtist || hasYear)
                {
                    title = title + " (";
                    if(hasAlbum)
                    {
                        title = title + item.album;
                        if(hasArtist)
                        {
                            title = title + ", " + item.artist;
                        }
                        if(hasYear)
                        {
                            title = title + ", " + item.year;
                        }
                    }
                    else if(hasArtist)
                    {
                        title = title + item.artist;
                        if(hasYear)
                        {
                            title = title + ", " + item.year;
                        }
                    }
                    else if(hasYear)
                    {
                        title = title + item.year;
                    }
                    title = title + ")";
                }

                // The listening to text is the title, initially.
                listeningTo = title;

                // Remote items also share their address
                if(item.hasShareableUri())
                {
                    if(listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            }
            else
            {
                // Without a title, the uri alone is used, and only when it is non-empty.
                String filename = item.uri;
                if(filename != null && filename.length() > 0)
                {
                    listeningTo = item.uri;
                }
            }

        }

        return getString(R.string.listening_to, listeningTo);
    }


    /**
     * Performs the operations required to set an item as a ringtone, notification sound, or alarm sound.
     * <p>
     * This method checks for storage permission, requesting it if required.
     *
     * @param requestCode Permission request code that selects the sound type (ringtone, notification or alarm).
     * @param itemIndex Item in the playlist to set the ringtone from
     */
    private void startRingtoneAction(final int requestCode, final int itemIndex)
    {
        // Make sure the storage permission is granted
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;
        // Both pending fields are already set at this point, so the rationale dialog's OK button
        // and onRequestPermissionsResult can read them later; on the already-granted path they are
        // cleared right after use.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale path asks first and then requests with pendingPermissionRequest as the
            // code, so the code echoed to onRequestPermissionsResult still selects the sound type;
            // declining or cancelling clears the pending pair.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for permission
                                        ActivityCompat.requestPermissions(Radio261476.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Do not ask for permission
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else
            {
                // Ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch(requestCode)
            {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
                // nothing, and the pending pair is cleared either way.
                case REQUEST_WRITE_EXTERNAL_STORAGE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_TONE:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist. onCreate passes
     * 86400000 (24 × 60 × 60 × 1000, one day in milliseconds) normally and 0 when restoring a
     * dialog, and onRestart always passes the one-day value; the answer arrives as a
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void requestPlaylistLoad(final long maxAgeMillis)
    {
        final Intent intent = new Intent("com.teldalio.musicradio.Radio261476.PlaylistManager.action.LOAD",
                null,
                this,
                Radio261476_PlaylistManager.class);

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261476_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Called from the lookup listeners with the item to show. The task and item fields are cleared
     * first, so a later cancel or state save no longer sees a running lookup; the dialog swap
     * itself is posted to handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus status)
    {

        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the track-info dialog is shown, so the
                    // two never appear together.
                    removeDialog(ID_PROGRESS_DIALOG);

                    final String line = System.getProperty("line.separator");

                    // A live-stream status other than the empty marker appends the current song
                    // after two line separators and builds a block of online state, listener
                    // counts, peak, maximum and bitrate; local-file lookups pass null and get only
                    // the title.
                    if(status != null && status != StreamStatus.empty())
                    {
                        trackInfoTitle = item.title;
                        if(status.getSongTitle().length() > 0)
                        {
                            trackInfoTitle += line + line + status.getSongTitle();
                        }
                        // A nonzero online field selects the online text, zero the offline text.
                        trackInfoShoutcast = (status.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += line +
                                getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + line +
                                getString(R.string.metadata_peak_listeners, status.peakListeners) + line +
                                getString(R.string.metadata_max_listeners, status.maxListeners) + line +
                                getString(R.string.metadata_bitrate, status.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are the item's tags, if any; empty ones stay hidden
                    // in the dialog.
                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);

                    isNewTrackInfo(item.uri);
                }
            });
        }

    }


    /**
     * The same listener serves both buttons and tells them apart by the which argument; the
     * separate cancel listener covers dismissal by back or an outside tap, so every exit is seen
     * by one of the two.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause and hides play only when checkPlaylist is true and this screen's playlist is the
     * one the service holds; otherwise the reverse. Callers pass true for Playing and Preparing,
     * false for Paused and Stopped, and syncPlaybackUi passes the service's isPlaying result. Both
     * buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean checkPlaylist)
    {
        boolean currentPlaylist = (checkPlaylist && isPlayingCurrentPlaylist());

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(currentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(currentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }

        }

    }


    /**
     * True for any non-null url that differs from lastBadHtml; onPrepareDialog uses it to choose
     * between querying a live stream and showing it with an empty status.
     */
    private boolean isNewTrackInfo(final String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Null or empty messages are dropped without showing anything.
     */
    private void showToast(final String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the pending request and offers to open the system write-settings screen for this
     * package. Its result comes back to onActivityResult under REQUEST_WRITE_SETTINGS, which
     * resumes startRingtoneAction if writing is now allowed; declining or cancelling the dialog
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        // Ask to open the Write Settings screen
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Forget the pending request
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * The time view is looked up on first use and cached; onStop does not clear this cache.
     */
    private void setTimeText(final String timeText)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * A value of -1 means take the text color of the toolbar theme attribute; any other value is
     * used directly. accentColor starts as that color and, when the theme attribute resolves to a
     * nonzero id, is replaced by the theme's accent color with toolbarThemeColor passed as the
     * second argument.
     */
    private void applyToolbarColor(final int theToolbarColor)
    {
        // If they passed -1, try and pull from the theme instead
        int colorToUse;
        if(theToolbarColor == -1)
        {
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                final int themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarThemeColor = themeColor;
            }
        }
        else
        {
            colorToUse = theToolbarColor;
            toolbarThemeColor = colorToUse;
        }

        // Determine the accent color
        accentColor = toolbarThemeColor;
        final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarThemeColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color, so play, pause and stop all take
        // the single toolbar color, as do the title and time text.
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if(playImage != null)
        {
            playImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if(pauseImage != null)
        {
            pauseImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(toolbarThemeColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(toolbarThemeColor);
        }

        final ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if(stopImage != null)
        {
            stopImage.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony when the type is a ringtone. Each failure shows a long toast naming
     * the problem; passing all of them starts SetRingtoneService with the item, the playlist
     * folder and the sound type, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(final int itemIndex, final int ringtoneType)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                // Get the selected item
                AudioItem item;
                // An out-of-range index becomes a null item and the could-not-get-item toast
                // instead of an exception.
                if(playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }
                else
                {
                    item = null;
                }

                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        // You can't use a live stream as your ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // A device without telephony can't use a ringtone
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved state still carries
     * the text.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist's current index first, then reads the row through the adapter; with no
     * adapter item or no service reference nothing more happens. Otherwise it hands the playlist
     * to the service and starts it with the play action and TRACK_INDEX extra.
     */
    private void playTrack(final int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(index) :
                null;

        if(item != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                final Intent configurationIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                configurationIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
                // Starting the service, and not only binding to it, lets it keep running after
                // onStop unbinds.
                startService(configurationIntent);

                // syncPlaybackUi refreshes the title only while this cache is null, so clearing it
                // makes the next sync write the new track's title.
                trackTitleView = null; // Force it to be retrieved
                // audioService can stay set after onStop unbinds, so serviceBound, not the
                // reference, decides whether to bind again with the same intent.
                if(!serviceBound)
                {
                    bindRequested = true;
                    bindService(configurationIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value throws
     * IllegalArgumentException, and the callers only pass those three constants.
     */
    private String getRingtoneTypeName(final int ringtoneType)
    {
        int resId = 0;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        String event = "Radio";
        event = event.toLowerCase() + "_event";
        return event;
    }

    /**
     * Stores a playlist built with name, shuffle mode, repeat OFF and owner, but no addTracks
     * call, as the manager's current playlist, then asks the manager to expand it from the four
     * resource arrays and save the result to the JSON file. The answer arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner stays shown until one of those hides it.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.teldalio.musicradio.Radio261476.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio261476_PlaylistManager.class);

        // Refresh the playlist via the playlist manager. We'll get notified via the receiver.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261476/radio_playlist_13";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio261476_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261476_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261476_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261476_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261476_track_types);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261476_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist in later, then scrolls to
     * the saved row. Pending auto-play is then handled as in onServiceConnected for the case where
     * the playlist arrives after the service; here the index-0 path also waits for a stopped
     * service or one paused on another queue.
     */
    private void refreshPlaylistView()
    {
        // In case we got invoked during rotation, when recycler is null
        if(recyclerView == null)
        {
            return;
        }

        // Update the list view
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio261476));
        }
        else
        {
            // Tell the adapter about this new Playlist
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Is auto-play pending?
        if(playlist != null)
        {
            if(audioService != null)
            {
                // The audio service is already bound, so we can do this now
                if(autoPlayTrackIndex >= 0)
                {
                    // Example: AutoPlayTrack=2 with the service paused on a different queue plays
                    // row 2; paused on this queue or playing anything, nothing starts, but the
                    // index is still consumed.
                    final boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() ||
                            (audioService.isPaused() && !sameQueue))
                    {
                        // The audio service is stopped, or it is paused on a different queue
                        playTrack(autoPlayTrackIndex);
                    }

                    // We don't plan to use auto play again, even if we configure this service again
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    final boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() ||
                            (audioService.isPaused() && !sameQueue))
                    {
                        // The audio service is stopped, or it is paused on a different queue
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Private preference file where setPlaylistMode and setRepeatMode store the chosen modes by
     * enum name.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the mode from this screen's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, then stores its name with commit, which writes synchronously before returning;
     * a non-empty message is shown as a toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        final Playlist servicePlaylist;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        // Remember the mode
        final SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service receives the mode through setRepeatMode
     * instead of through its playlist object.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Remember the mode
        final SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to row 0, and scrolls
     * there.
     */
    private void restoreListPosition()
    {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            final int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, returned when no row is fully visible such as on an
     * empty list, is stored as 0. The playlist's playback state name and current index are written
     * in the same commit.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1)
            {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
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
     * Keys for the saved-state bundle; onSaveInstanceState and onCreate must use the same strings
     * for values to carry across recreation.
     */
    final static String IS_GETTING_TRACK_INFO_TAG = "GettingTrackInfo";
    final static String LAST_BAD_HTML_TAG = "LastBad7Html";
    final static String SHOWING_TRACK_INFO_TAG = "ShowingTrackInfo";
    final static String TRACK_INFO_SCROLL_Y_TAG = "TrackInfoScrollY";
    final static String TRACK_INFO_TITLE_TAG = "TrackInfoTitle";
    final static String TRACK_INFO_ALBUM_TAG = "TrackInfoAlbum";
    final static String TRACK_INFO_ARTIST_TAG = "TrackInfoArtist";
    final static String TRACK_INFO_YEAR_TAG = "TrackInfoYear";
    final static String TRACK_INFO_SHOUTCAST_TAG = "TrackInfoShoutcast";
    final static String TRACK_INFO_DESCRIPTION_TAG = "TrackInfoDescription";
    final static String START_PROGRESS_WHEN_ACTION_READY_TAG = "StartProgressWhenActionReady";
    final static String NEED_REFRESH_ACTION_TAG = "NeedRefreshAction";
    final static String PLAYLIST_IS_EXPANDABLE_TAG = "PlaylistIsExpandable";
    final static String STATUS_TEXT_TAG = "StatusText";

    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as the sound-type selector
     * in startRingtoneAction and onRequestPermissionsResult; 50 marks the write-settings screen's
     * activity result.
     */
    final static int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_TONE = 3;
    final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private final static int ID_TRACK_INFO_DIALOG = 2;
    private final static int ID_PROGRESS_DIALOG = 3;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshes the seek bar and time once, then reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * 0:00. syncPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    final int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                final int position = audioService.getPosition();
                if(position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                if(audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    // Toggles the visibility of the current time while paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies blinkVisible and then flips it, so successive ticks alternate
            // visible and invisible; stopBlinking forces the view visible afterwards.
            if(currentTimeView != null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private TrackInfoLoader trackInfoLoader;
    TrackInfoTask trackInfoTask;
    /**
     * Url compared in isNewTrackInfo; written to and read from the saved-state bundle.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Null whenever the menu has not been built or the refresh item was removed; showRefreshAction
     * and hideRefreshAction test for that.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Request to start from row 0 once the service and playlist are both ready; onCreate sets it
     * false.
     */
    private boolean autoPlayPending;

    /**
     * Negative positions are ignored; any other row is played through playTrack.
     */
    @Override
    public void onItemClick(final int position)
    {
        // If tapping is disabled for this activity
        if(position < 0)
        {
            // Just get out of here
            return;
        }

        // Play the song at that position
        playTrack(position);

        // Analytics event name and label are computed but not sent
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item uses the playlist row as its item id and the action as its group id, so
     * onContextItemSelected recovers both from the chosen item. Track info is offered only when
     * the row has an item, and the ringtone option also needs telephony.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final int itemIndex)
    {

        // Get the item to set up the label
        if(playlist != null && playlist.isValidIndex(itemIndex))
        {
            final AudioItem item = playlist.getItem(itemIndex);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO_CONTEXT_GROUP, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(showRingtoneOption && hasTelephony())
            {
                menu.add(RINGTONE_CONTEXT_GROUP, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(showNotificationOption)
            {
                menu.add(NOTIFICATION_SOUND_CONTEXT_GROUP, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(showAlarmOption)
            {
                menu.add(ALARM_SOUND_CONTEXT_GROUP, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }


            if(showShareOption)
            {
                menu.add(SHARE_CONTEXT_GROUP, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids act as the action selector in onContextItemSelected, so each value must stay
     * distinct.
     */
    private static final int RINGTONE_CONTEXT_GROUP = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT_GROUP = 2;
    private static final int ALARM_SOUND_CONTEXT_GROUP = 3;
    private static final int SHARE_CONTEXT_GROUP = 4;
    private static final int TRACK_INFO_CONTEXT_GROUP = 6;
    private static final int CACHE_AND_PLAY_CONTEXT_GROUP = 11;
    private static final int CACHE_CONTEXT_GROUP = 12;
    private static final int CANCEL_CACHE_CONTEXT_GROUP = 13;
    private static final int PLAY_CONTEXT_GROUP = 14;
    private static final int RESUME_CONTEXT_GROUP = 15;
    private static final int PAUSE_CONTEXT_GROUP = 16;
    private static final int STOP_CONTEXT_GROUP = 17;
    private static final int RESET_CONTEXT_GROUP = 18;
    private static final int DELETE_CONTEXT_GROUP = 19;


    /**
     * An item id of -1 carries no row and goes to the superclass, as does any unknown group; each
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int index = item.getItemId();
        if(index != -1)
        {
            final int itemId = item.getGroupId();
            switch(itemId)
            {
                // Only records the item and opens the progress dialog; the lookup itself starts in
                // onPrepareDialog.
                case TRACK_INFO_CONTEXT_GROUP:
                    if(this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(index);
                        if(audioItem != null)
                        {
                            gettingTrackInfoItem = audioItem;
                            showDialog(ID_PROGRESS_DIALOG);
                        }
                    }
                    break;


                // On a missing playlist or row a toast is shown and listeningTo stays null, so no
                // share intent is sent.
                case SHARE_CONTEXT_GROUP:
                    if(showShareOption)
                    {

                        String listeningTo = null;
                        Intent shareIntent = null;

                        if(playlist != null)
                        {
                            // Get the selected item, and generate the share text
                            final AudioItem selectedItem = playlist.getItem(index);
                            if(selectedItem != null)
                            {
                                listeningTo = describeNowPlaying(selectedItem);
                                // Empty description text falls back to the station name wrapped in
                                // listening_to.
                                if(listeningTo.length() == 0)
                                {
                                    final String label = StationNames.getName(this, stationId);
                                    listeningTo = getString(R.string.listening_to, label);
                                }
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if(listeningTo != null)
                        {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }

                        if(shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }

                    }
                    break;


                // The ringtone sound types take two steps: write-settings access first, then the
                // storage permission handled in startRingtoneAction.
                case RINGTONE_CONTEXT_GROUP:
                    if(showRingtoneOption)
                    {
                        if(canWriteSettings())
                        {
                            startRingtoneAction(REQUEST_WRITE_EXTERNAL_STORAGE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE, index);
                        }
                    }
                    break;


                case NOTIFICATION_SOUND_CONTEXT_GROUP:
                    if(showNotificationOption)
                    {
                        if(canWriteSettings())
                        {
                            startRingtoneAction(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                        }
                    }
                    break;


                case ALARM_SOUND_CONTEXT_GROUP:
                    if(showAlarmOption)
                    {
                        if(canWriteSettings())
                        {
                            startRingtoneAction(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_TONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_TONE, index);
                        }
                    }
                    break;


                case PLAY_CONTEXT_GROUP:
                case RESUME_CONTEXT_GROUP:
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;


                // Builds a PendingIntent that starts AudioService with PLAY, the row index, player
                // type 3, the playlist id, the manager's action prefix, an optional title and a
                // nested PendingIntent that reloads the playlist file, so the download's
                // completion can start playback. Each PendingIntent gets a fresh request code from
                // RequestCodes.next(), so an earlier PendingIntent for an equal intent is not
                // reused with its older extras.
                case CACHE_AND_PLAY_CONTEXT_GROUP:
                    if(playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // First generate a play action to use when the download completes
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = this.playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null)
                            {
                                playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio261476_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                            }
                            final Intent loadIntent = Radio261476_PlaylistManager.createLoadIntent(this,
                                    "Radio261476_playlist.json");
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent cacheCompleteIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playIntent,
                                    0);

                            // Start the download, with this pending intent
                            if(cacheCompleteIntent != null)
                            {
                                // With a service reference the download is queued directly with
                                // auto-play; without one the service is started with a DOWNLOAD
                                // action carrying the same completion intent.
                                if(audioCacheService != null)
                                {
                                    // Start the download, with an auto-play when it completes
                                    audioCacheService.downloadItem(audioItem.uri,
                                            false,
                                            true,
                                            cacheCompleteIntent);
                                }
                                else
                                {
                                    // The caching service is not currently running, so start it with a "download and play" action
                                    final Intent serviceIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", cacheCompleteIntent);
                                    startService(serviceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;


                // Same two routes as cache-and-play, without auto-play; live streams and items
                // that are not downloadable are skipped.
                case CACHE_CONTEXT_GROUP:
                    if(playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if(audioCacheService == null)
                            {
                                // The caching service is not currently running, so start it with a "download" action
                                final Intent serviceIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            else
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;


                // Cancelling needs a service reference; without one the selection does nothing.
                case CANCEL_CACHE_CONTEXT_GROUP:
                    if(playlist != null && audioCacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;


                // Pause and stop act only when the selected row is the current track of a playlist
                // the service also holds.
                case PAUSE_CONTEXT_GROUP:
                    if(audioService != null && playlist != null)
                    {
                        final boolean isSelectedItemPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if(isSelectedItemPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;


                case STOP_CONTEXT_GROUP:
                    if(audioService != null && playlist != null)
                    {
                        final boolean isSelectedItemPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if(isSelectedItemPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;


                // Resetting stops playback first when the row is the current track, then sets its
                // stored progress to 0 if the cache service is reachable; any change redraws every
                // row.
                case RESET_CONTEXT_GROUP:
                    if(audioService != null && playlist != null)
                    {
                        boolean updated = false;
                        final boolean isSelectedItemPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if(isSelectedItemPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if(audioCacheService != null)
                            {
                                final String trackKey = playlist.getUri(index);
                                audioCacheService.setItemProgress(trackKey, 0);
                            }
                            updated = true;
                        }
                        else if(audioCacheService != null)
                        {
                            final String trackKey = playlist.getUri(index);
                            audioCacheService.setItemProgress(trackKey, 0);
                            updated = true;
                        }

                        if(updated)
                        {
                            // Redisplay
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;


                // Without a service reference the cache service is started with a DELETE action
                // for the row's uri.
                case DELETE_CONTEXT_GROUP:
                    if(playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null)
                        {
                            if(audioCacheService == null)
                            {
                                // The caching service is not currently running, so start it with a "remove" type action
                                final Intent serviceIntent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(audioItem.uri);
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


    @Override
    protected String getActivityTitleForAnalytics()
    {
        final String title = getString(R.string.Radio261476_activity_title);
        return title;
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


    /**
     * Parent screen class names come from a string-array resource.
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
     * Delegates to the shared static checker with the "material" argument.
     */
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
     * On return from the write-settings screen, the pending ringtone action resumes if writing is
     * now allowed and both pending values are set; otherwise the pair is forgotten. The resumed
     * action may in turn ask for the storage permission.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if(requestCode == REQUEST_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                // Pick up where this left off
                if(pendingPermissionRequest != -1 && pendingPermissionItem != -1)
                {
                    startRingtoneAction(pendingPermissionRequest, pendingPermissionItem);
                }
            }
            else
            {
                // Forget it
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands over the playlist and starts from its current index, or 0 without a playlist.
     * Prev and next move the service when it is playing this playlist; otherwise they only move
     * the local playlist's index and redraw the rows. Shuffle toggles between two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(final View view)
    {
        // If there is a view
        if(view != null)
        {
            // See which view was clicked
            final int idClicked = view.getId();

            // And invoke the appropriate handler
            if(idClicked == R.id.play)
            {
                // Handle play button click
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent configurationIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    final int trackIndex = playlist != null ?
                            playlist.getCurrentIndex() :
                            0;
                    configurationIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", trackIndex);
                    configurationIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(configurationIntent);

                    // Analytics event name and label are computed but not sent
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(idClicked == R.id.pause)
            {
                // Handle pause button click
                if(audioService != null)
                {
                    final Intent pausePlaybackIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pausePlaybackIntent);
                }
            }
            else if(idClicked == R.id.stop)
            {
                // Handle stop button click
                if(audioService != null)
                {
                    final Intent stopPlaybackIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopPlaybackIntent);
                }
            }
            else if(idClicked == R.id.prev)
            {
                // isPlayingCurrentPlaylist returning true also means audioService is non-null, so
                // the service actions can be read here.
                if(isPlayingCurrentPlaylist())
                {
                    // Handle prev button click
                    final Intent prevPlaybackIntent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevPlaybackIntent);
                }
                else
                {
                    if(playlist != null)
                    {
                        // Advance the playlist backwards in response to the button push
                        playlist.previous();

                        // But to update the GUI, get the adapter and notify it that the data has changed
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(idClicked == R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
                    // Handle next button click
                    final Intent nextPlaybackIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextPlaybackIntent);
                }
                else
                {
                    if(playlist != null)
                    {
                        // Advance the playlist forward in response to the button push
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // But to update the GUI, get the adapter and notify it that the data has changed
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(idClicked == R.id.indicator_shuffle)
            {
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(idClicked == R.id.indicator_repeat)
            {
                // Without a playlist the cycle starts from OFF, so the first tap always selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode)
                {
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
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Radio261476_activity_title);

        // The controls are inflated into the stub with the radio_controls layout; a null result
        // hides the stub.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);

            // Keep the inflated layout's own id
            controlsStub.setInflatedId(ViewStub.NO_ID);
            final View inflated = controlsStub.inflate();
            if(inflated == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // set up the play button
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // set up the pause button
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // set up the stop button
        if(stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the default station id, if not set yet
        if(stationId == -1)
        {
            stationId = StationNames.getDefaultId(this);
        }

        // restoringState becomes true when a track-info dialog was showing or a lookup was
        // pending, and a true value makes the playlist load below pass a max age of 0 instead of
        // one day.
        boolean restoringState;
        if(savedInstanceState != null)
        {
            // Restore the one kind of dialog that isn't always showing
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_TAG);
            restoringState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_TAG);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(IS_GETTING_TRACK_INFO_TAG);
            if(gettingTrackInfoItem != null)
            {
                restoringState = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_TAG);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_TAG);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_TAG);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_TAG);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_TAG);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_TAG);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_TAG, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_TAG);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_TAG);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_TAG);
        }
        else
        {
            restoringState = false;
        }

        final Intent intent = getIntent();
        if(intent != null)
        {
            // This invocation might be an auto play
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Now, see if the Playlist should be loaded from the Playlist Manager, or built from resources
        if(!Radio261476_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio261476_track_types,
                    R.array.Radio261476_track_files);

            if(playlistExpandable)
            {
                // Set the flag that we need to provide the playlist refresh action
                needRefreshAction = true;
                long maxAgeMillis = (!showingTrackInfo && !restoringState) ?
                        86400000L :
                        0L;
                requestPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // The playlist cannot be expanded, so configure the object yourself
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261476/radio_playlist_13";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Radio261476_track_files,
                        R.array.Radio261476_track_titles,
                        R.array.Radio261476_track_descriptions,
                        R.array.Radio261476_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; on recreation the restored flags are
            // kept.
            if(savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio261476_track_types,
                        R.array.Radio261476_track_files);
            }
            if(Radio261476_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Set up the media volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad stuff
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Record our current orientation
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            rotation = display.getRotation();
        }

        // Set default theme colors
        applyToolbarColor(-1);
    }


    /**
     * The track-info dialog keeps its inflated view in trackInfoView for onPrepareDialog, and both
     * its OK button and cancel clear showingTrackInfo. The progress dialog is indeterminate, and
     * cancelling it interrupts the running lookup and removes the dialog, but only when a task
     * exists.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        final Dialog dialog;
        switch(id)
        {
            case ID_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case ID_PROGRESS_DIALOG:
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(ID_PROGRESS_DIALOG);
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
     * Share is pinned as an always-visible action or removed from the menu. The refresh item is
     * kept only when needRefreshAction is set, and a spinner request made before the menu existed
     * is replayed now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // Set the appropriate app bar menu from XML resource
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // If we are to show the Share action
        if(showShareAction)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                // Make sure it is visible
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Make sure the proper icon is set
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels a running lookup with interruption and drops the service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        // Stop listening to the audio track info downloader
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share text comes from the service's now-playing text unless it equals the no_track string,
     * plus a shareable uri; without a service track it comes from the playlist's current row;
     * otherwise the station name is used. Refresh saves the list position before expanding so
     * refreshPlaylistView can scroll back to it. The shuffle items leave handled false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            case R.id.stop:
                if(audioService != null)
                {
                    final Intent stopPlaybackIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopPlaybackIntent);
                }
                handled = true;
                break;

            case R.id.share:
                // Build a special string
                String listeningTo = "";
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if(title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    final AudioItem item2 = audioService.getCurrentItem();
                    if(item2 != null && item2.hasShareableUri())
                    {
                        if(listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }
                        listeningTo += item2.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningTo = describeNowPlaying(playlist.getCurrentItem());
                }

                // If we still don't have text to share, use a default
                if(listeningTo.length() == 0)
                {
                    final String label = StationNames.getName(this, stationId);
                    listeningTo = getString(R.string.listening_to, label);
                }

                // Create an Intent to share everything
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                // Analytics event name and label are computed but not sent
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();

        if(retaining)
        {
            retaining = false;
        }

    }

    /**
     * For the track-info dialog, each of the artist, album, year, stream and description sections
     * shows its heading, divider and text only when its value is non-empty, and hides all three
     * otherwise. For the progress dialog it starts the lookup for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case ID_TRACK_INFO_DIALOG:
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(titleTextView != null)
                    {
                        // An empty or null title is shown as the track_has_no_title string.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleTextView.setText(text);
                    }

                    View artistHeaderTextView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(artistHeaderTextView != null)
                        {
                            artistHeaderTextView.setVisibility(View.VISIBLE);
                        }
                        if(artistDivider != null)
                        {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if(artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);

                        }
                    }
                    else
                    {
                        if(artistHeaderTextView != null)
                        {
                            artistHeaderTextView.setVisibility(View.GONE);
                        }
                        if(artistDivider != null)
                        {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if(artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);

                        }
                    }

                    View albumHeaderTextView = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(albumHeaderTextView != null)
                        {
                            albumHeaderTextView.setVisibility(View.VISIBLE);
                        }
                        if(albumDivider != null)
                        {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if(albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);

                        }
                    }
                    else
                    {
                        if(albumHeaderTextView != null)
                        {
                            albumHeaderTextView.setVisibility(View.GONE);
                        }
                        if(albumDivider != null)
                        {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if(albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);

                        }
                    }

                    View yearHeaderTextView = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(yearHeaderTextView != null)
                        {
                            yearHeaderTextView.setVisibility(View.VISIBLE);
                        }
                        if(yearDivider != null)
                        {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if(yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);

                        }
                    }
                    else
                    {
                        if(yearHeaderTextView != null)
                        {
                            yearHeaderTextView.setVisibility(View.GONE);
                        }
                        if(yearDivider != null)
                        {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if(yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);

                        }
                    }

                    View shoutcastHeaderTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeaderTextView != null)
                        {
                            shoutcastHeaderTextView.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastDivider != null)
                        {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);

                        }
                    }
                    else
                    {
                        if(shoutcastHeaderTextView != null)
                        {
                            shoutcastHeaderTextView.setVisibility(View.GONE);
                        }
                        if(shoutcastDivider != null)
                        {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);

                        }
                    }

                    // Now we come to the description
                    View descriptionHeaderTextView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeaderTextView != null)
                        {
                            descriptionHeaderTextView.setVisibility(View.VISIBLE);
                        }
                        if(descriptionDivider != null)
                        {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }

                        if(descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; scrolling earlier has no height to scroll through.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeaderTextView != null)
                        {
                            descriptionHeaderTextView.setVisibility(View.GONE);
                        }
                        if(descriptionDivider != null)
                        {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if(descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);

                        }
                    }
                }
                break;

            case ID_PROGRESS_DIALOG:
                // Live streams are queried with StreamInfoTask2 unless the url equals lastBadHtml,
                // in which case the empty status is shown at once; assets are read through an
                // AssetFileDescriptor; any other item is read by StreamInfoTask from its uri.
                final AudioItem item = gettingTrackInfoItem;
                if(item != null)
                {
                    // If it is an online stream
                    if(item.type.isLiveStream())
                    {
                        if(isNewTrackInfo(item.uri))
                        {
                            gettingTrackInfoItem = item;

                            StreamInfoTask2.Listener callback = new StreamInfoTask2.Listener()
                            {
                                @Override
                                public void onStreamStatus(StreamStatus status)
                                {
                                    showTrackInfo(item, status);
                                }
                            };

                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamStatus.empty());
                        }
                    }
                    // else, if it is "local", i.e., either a file asset or a file on external storage
                    else
                    {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(String title, String album, String artist, String year)
                            {
                                // A copy carries the tags, so the playlist item keeps its own title.
                                AudioItem tags = new AudioItem();
                                // A copy carries the tags, so the playlist item is left unchanged;
                                // an empty tag title falls back to the item's own title.
                                tags.title = title.length() > 0 ? title : item.title;
                                tags.album = album;
                                tags.artist = artist;
                                tags.year = year;
                                tags.description = item.description;
                                showTrackInfo(tags, null);
                            }
                        };
                        // Then get the specified file as an asset
                        if(item.isAsset())
                        {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                // A non-empty playlist folder is prefixed, so uri "a.mp3" in
                                // folder "music" opens asset "music/a.mp3".
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if(folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; the catch clears the lookup state and removes the
                                // progress dialog.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if(handler != null)
                                {
                                    // Posted rather than called directly because showDialog is
                                    // still running and shows the dialog after this method
                                    // returns.
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(ID_PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        }
                        // Or just read the file
                        else
                        {
                            final StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    if(handler != null)
                    {
                        // No item to look up, so the progress dialog is removed after it appears,
                        // for the same reason as the posted removal above.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(ID_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted result sets the pending row as the matching sound type; a denied or empty result
     * does nothing. The pending pair is cleared in every case, and unknown codes go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch(requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_TONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Only expandable playlists are refreshed here: an EXPANDED status re-expands, a SAVED status
     * reloads with a one-day max age, and any other status leaves the playlist as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.refresh();

            // See if you need to expand the playlist
            PlaylistStatus playlistStatus = Radio261476_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                // Get the latest playlist, expanding it as necessary
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED)
            {
                final long maxAgeMillis = 86400000L;
                requestPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change; onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view, so recreation reopens the dialog at the
     * same place; without a showing dialog the previous offset field is not written.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // See if there is a dialog to save
        if(gettingTrackInfoItem != null)
        {
            outState.putParcelable(IS_GETTING_TRACK_INFO_TAG, gettingTrackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_TAG, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_TAG, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_TAG, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_TAG, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_TAG, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_TAG, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_TAG, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_TAG, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_TAG, trackInfoDescription);

        // Is the progress bar supposed to be spinning?
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_TAG, startProgressPending);

        // Do we (still) need the refresh action?
        outState.putBoolean(NEED_REFRESH_ACTION_TAG, needRefreshAction);

        // Are we supposed to provide the playlist refresh functionality?
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_TAG, playlistExpandable);

        // And the status text
        outState.putString(STATUS_TEXT_TAG, statusText);


    }

    /**
     * Binds with the START action and player type 3, registers the audio, ringtone and playlist
     * receivers on the local broadcast manager, which delivers only broadcasts sent inside this
     * process, and then syncs the controls. Each step is skipped when its flag or receiver shows
     * it was already done.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read the preferred playback source
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service as the radio player
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            final Intent serviceIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Set up the receiver, if needed
        if(audioReceiver == null)
        {
            // Create an intent filter to listen to the broadcasts sent out by the media service
            final IntentFilter iFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            iFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        // Set up the receiver, if needed
        if(ringtoneReceiver == null)
        {
            // Create an intent filter to listen to the broadcasts sent out by the ringtone service
            final IntentFilter iFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        // Set up the playlist receiver, if needed
        if(playlistReceiver == null)
        {
            // Create an intent filter to listen to the broadcasts sent out by the playlist manager
            final IntentFilter iFilter = new IntentFilter("com.teldalio.musicradio.Radio261476.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.teldalio.musicradio.Radio261476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.teldalio.musicradio.Radio261476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.teldalio.musicradio.Radio261476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.teldalio.musicradio.Radio261476.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Update the GUI
        syncPlaybackUi();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the three receivers and drops cached views. Clearing
     * trackTitleView makes the next syncPlaybackUi rewrite the title, and the refresh spinner is
     * collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Radio261476_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Get rid of cached references
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int vibrantColor)
    {
        // -1 means no swatch color, leaving the controls' background as it was; the vibrant color
        // is always passed on, where -1 falls back to the theme color.
        if(color != -1)
        {
            // Apply the color to the Music Controls
            toolbarColor = color;
            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }


    /**
     * Broadcasts about a playlist other than this screen's are ignored. STATE_CHANGED updates the
     * buttons, blinking and progress for each playback state and then redraws every row; position,
     * now-playing text and error broadcasts update the time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // If we're not even playing the current playlist, we don't care about any of its updates
            if(!isPlayingCurrentPlaylist())
            {
                return;
            }

            if("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // missing or unknown name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state)
                {
                    case Playing:
                        // Update the GUI
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        // Make sure the current time is not flashing, and is visible
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts the time blinking to mark the pause.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Make the current time flash, because the track is paused
                        startBlinking();
                        break;

                    // Preparing shows the new title and resets the seek bar and time to 0:00
                    // before any position arrives.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Make sure the current time is not flashing, and is visible
                        stopBlinking();

                        // Reset the seek bar
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        // Reset the current time text
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // Reset the seek bar and the current time text
                        resetProgress();

                        updatePlayPauseButtons(false);

                        // Make sure the current time is not flashing, and is visible
                        stopBlinking();

                        // Clear the status display
                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    final int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    final String newTime = TimeFormatter.format(seekPosition);
                    setTimeText(newTime);
                }
                else
                {
                    // Without a seek bar only the time text changes; a missing extra is treated as
                    // position 0.
                    final int seekPosition = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    final String newTime = TimeFormatter.format(seekPosition);
                    setTimeText(newTime);
                }
            }
            else if("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // service has already stopped and the title shows something other than no_track,
                // so a late title update does not reappear after playback ends.
                String newText = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                if(newText == null || newText.length() == 0)
                {
                    // If there is no text to display, then show "No Track"
                    newText = getString(R.string.no_track);
                }
                else
                {
                    // The name of the item playing has been updated. But we don't necessarily want
                    // the UI changing to show that unless we're still in the playing state.
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        // The service has stopped running, so blank out the text.
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            }
            else if("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.teldalio.musicradio.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }




    /**
     * Invoked when the object is visible and it's time to make sure the GUI agrees with the state of the service.*/
    private void syncPlaybackUi()
    {
        if(audioService != null && isPlayingCurrentPlaylist())
        {
            // Initialize the time
            if(audioService.hasTrack())
            {
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int timeMsec = audioService.getPosition();
                if(timeMsec != -1)
                {
                    final String time = TimeFormatter.format(timeMsec);
                    setTimeText(time);
                }
                else
                {
                    setTimeText("0:00");
                }

                if(audioService.isPlaying())
                {
                    if(currentTimeView != null)
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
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
     * Places this screen's playlist in the manager's static slot and then asks it to save to the
     * JSON file; the PLAYLIST_SAVED answer is ignored by the receiver.
     */
    private void savePlaylist()
    {
        // Save the playlist via the playlist manager. We'll get notified via the receiver.
        final Intent intent = new Intent("com.teldalio.musicradio.Radio261476.PlaylistManager.action.SAVE",
                null,
                this,
                Radio261476_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261476_playlist.json");
        Radio261476_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request so onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the action view and always clears the pending request, even when the item does not
     * exist.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private void startBlinking()
    {
        if(blinkController != null)
        {
            blinkController.start();
        }
    }

    /**
     * Stopping also forces the time visible, because the last blink tick may have left it
     * invisible; nothing happens while the time view is not cached.
     */
    private void stopBlinking()
    {
        if(blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up and caches the seek bar if needed, then sets progress 0 and the time to 0:00.
     */
    private void resetProgress()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Main gate for reacting to the service: it compares playlists with isSameAs, not by
     * reference, so a reloaded copy of the same list still counts.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False without a cache service or a file name; otherwise checks the file at the path the
     * service reports.
     */
    private boolean isCachedFilePresent(final String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service. If the service already plays a matching
     * playlist, its current track is carried over to the given one.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // If the service playlist does not match and is not the same as the new one, nothing is
        // handed over. Otherwise the current track is taken from the service playlist when its
        // index points at the item being played, else the new playlist is searched by item and
        // then by uri. Example: the service plays X at index 5 of its list, the new list holds X
        // at 7, so the new current index becomes 7; an index not found leaves the new playlist's
        // index unchanged.
        if(audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Try first to get the current track from the service's playlist
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    if(newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
                    {
                        // Otherwise look up the item the service is playing
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null)
                        {
                            newTrackIndex = newPlaylist.indexOf(audioItem);
                            if(newTrackIndex == -1)
                            {
                                newTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            newTrackIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(newTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The new playlist also takes the service's playback state before being handed
                // over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so no runtime check is
     * made.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return (Settings.System.canWrite(this));
        }
        else
        {
            return true;
        }
    }

    /**
     * MEDIA_MOUNTED means mounted with read and write access; read-only or absent storage returns
     * false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as a
     * phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Try and decide if we should allow the option at all
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    // The Playlist Receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // See what happened
            if("com.teldalio.musicradio.Radio261476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the playlist to the service if it has none or the same one
                boolean updateService = true;
                // The service may receive the new playlist only when it has none or holds one the
                // same as the current one; this is decided before the current playlist is
                // replaced.
                if(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = false;
                }

                // Repeat is reset to OFF, while shuffle is read before the playlist is replaced,
                // so the previous playlist's shuffle mode carries over to the loaded one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Pick up the playlist from the playlist manager
                Playlist newPlaylist = Radio261476_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is written back through the manager right after display.
                    savePlaylist();

                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Display the playlist to the user
                    syncPlaybackUi();

                    // If playlist is currently playing and paused, make sure the time is blinking
                    if(audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }

            }
            else if("com.teldalio.musicradio.Radio261476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We could not load the playlist. Try and expand it.
                expandPlaylist();
            }
            else if("com.teldalio.musicradio.Radio261476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover rules as a load, without saving or a UI sync, because
                // expandPlaylist already asked the manager to save after expanding; the refresh
                // spinner is hidden whether or not a playlist arrived.
                boolean updateService = true;
                if(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Get the playlist
                Playlist newPlaylist = Radio261476_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                hideRefreshAction();

            }
            else if("com.teldalio.musicradio.Radio261476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Don't care
            }
            else if("com.teldalio.musicradio.Radio261476.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING acts,
                // by hiding the refresh spinner.
                final String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist row's cache entry with the files on disk and with the service's
     * playback, off the main thread, and redraws the rows when anything changed. The activity
     * field must be assigned before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio261476 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            final Playlist currentPlaylist = activity.playlist;

            // See if the GUI needs to update
            boolean updated = false;

            if(currentPlaylist != null && activity.audioCacheService != null)
            {
                // Determine the WiFi state
                final boolean wifiOn = NetworkState.isWifi();

                // If the audio service is active
                if(activity.audioService != null)
                {
                    // See if the playlist is playing
                    final boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    updated = false;
                    // isCancelled is checked before each row, so the cancel in onStop stops the
                    // loop after the row in progress.
                    for(int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            final String key = audioItem.uri;
                            final boolean isItemCurrentItem = audioItem.isSameAs(currentItem);

                            // look for a cache status change
                            if(activity.audioCacheService.isItemPresent(key))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                // A pinned entry whose file cannot be found loses its flag; an
                                // unpinned DOWNLOADED entry gains the flag when its file exists
                                // and is reset to NONE when it does not.
                                if(cacheItem.pinned)
                                {
                                    // Clear the flag if the downloaded file can't be confirmed
                                    if(!activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        updated = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // See if the downloaded file is still there
                                    if(activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are started only on WiFi and only for
                                // downloadable, non-live items; a PLAYING or STREAMING entry that
                                // is no longer the service's current track is set to STOPPED.
                                if(wifiOn && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Start queued downloads while on WiFi
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaying || !isItemCurrentItem))
                                {
                                    // Either the playlist isn't playing, or the item is not the current item
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Synchronize the state of the current item with the audio service
                            if(isPlaying && isItemCurrentItem)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run; continue skips entries
                    // that need no change, so updated stays false for them.
                    final int itemCount = activity.playlist.size();
                    updated = false;
                    for(int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem != null)
                        {
                            final String key = audioItem.uri;

                            // look for a cache status change
                            if(activity.audioCacheService.isItemPresent(key))
                            {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if(cacheItem.pinned)
                                {
                                    if(activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if(activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                final AudioCacheService service = activity.audioCacheService;
            }

            return updated;
        }

    /**
     * Redraws every row only when the task was not cancelled, something changed and the list still
     * exists.
     */
    @Override
    protected final void onPostExecute(final Object result)
    {
        Boolean updated = (Boolean)result;
        if(!isCancelled() && updated && activity.recyclerView != null)
        {
            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null)
            {
                // Redisplay
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled()
    {
    }
}
}
