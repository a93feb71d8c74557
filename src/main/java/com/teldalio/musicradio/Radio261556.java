/*
 * Shows a radio station playlist in a RecyclerView and drives playback through a bound
 * AudioService. The playlist comes from one of two places. It is either built directly from
 * resource arrays, or loaded and expanded by Radio261556_PlaylistManager, which reports back
 * through local broadcasts handled by PlaylistManagerReceiver. The `playlist`, `audioService` and
 * `cacheService` fields are shared by the receivers, the service connections, the menus and the
 * background tasks. Receivers are registered and the service is bound in onStart, and both are
 * released in onStop. Ringtone, notification and alarm actions pass through a write-settings step
 * and then a storage-permission step, with the pending action carried in `pendingRequestCode` and
 * `pendingResultCode`.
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
import android.media.MediaMetadataRetriever;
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
 * The activity is the click listener for its own play, pause and stop buttons. It is also the
 * item-click and context-menu listener for the PlaylistAdapter that refreshList creates, so both
 * list taps and long-press menus come back to the methods below.
 */
public class Radio261556 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop, so
     * it only receives results while the activity is visible.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Neither result needs any handling here
            if ("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.teldalio.musicradio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the outcome of the load, expand and save requests sent to the playlist manager
     * service. LOADED and EXPANDED both adopt the manager's current playlist. NOT_LOADED starts an
     * expansion instead, so a failed load falls through to rebuilding the list from the resource
     * arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.teldalio.musicradio.Radio261556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This flag is computed before `playlist` is replaced, so it compares the service
                // against the old playlist. It stays true when the service holds the same list or
                // holds no list at all. It becomes false when the service is unbound or is playing
                // some other playlist.
                boolean playlistWasPlaying = true;

                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))
                {
                    playlistWasPlaying = false;
                }

                // Repeat is reset to OFF on every load. Shuffle is read through getPlaylistMode
                // while `playlist` still refers to the old list, so the user's shuffle choice
                // carries over to the loaded one.
                final Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode s = getPlaylistMode();

                // The manager publishes its result in a static slot. A null here means nothing
                // usable arrived, and the screen keeps whatever it showed before.
                final Playlist loaded = Radio261556_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;

                    // Runs after `playlist` already refers to the loaded list. It lets the service
                    // keep its current track selected in the new list before the service receives
                    // it.
                    syncServicePlaylist(playlist);

                    // Installs or updates the adapter and restores the saved scroll position. It
                    // may also start a pending auto-play track.
                    refreshList();

                    // Only the LOADED branch saves here. The EXPANDED branch relies on the expand
                    // request, which asked the manager to save after expanding.
                    savePlaylist();

                    // When the service was already on this playlist (or on none), it is handed the
                    // new object so both sides share the same list.
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The blinker is restarted because a paused service sends no new STATE_CHANGED
                    // broadcast for a freshly loaded list, so the paused time display would
                    // otherwise stay steady.
                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.teldalio.musicradio.Radio261556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // expandPlaylist publishes an empty playlist and asks the manager to fill it from
                // the resource arrays. The answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.teldalio.musicradio.Radio261556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption logic as the LOADED branch, but without saving or refreshing the
                // now-playing display.
                boolean playlistWasPlaying = true;

                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))
                {
                    playlistWasPlaying = false;
                }

                final Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode s = getPlaylistMode();

                final Playlist loaded = Radio261556_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = r;
                    playlist.shuffleMode = s;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Collapses the refresh progress item once expansion is over, whether or not a
                // playlist was produced.
                disableRefreshItem();
            }
            else if ("com.teldalio.musicradio.Radio261556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.teldalio.musicradio.Radio261556.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra carries a PlaylistStatus name. valueOf throws
                // IllegalArgumentException for a name the enum does not contain. Of all the
                // statuses, only ERROR_EXPANDING changes the screen here.
                String status = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    final PlaylistStatus pls = PlaylistStatus.valueOf(status);

                    switch (pls)
                    {
                        case ERROR_EXPANDING:
                            disableRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for notifications from the AudioCache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Broadcast receiver for notifications from the main AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Every action, including ERROR, is dropped while the service is unbound or playing
            // another playlist, so this screen never shows another list's state.
            if (!isPlayingThisPlaylist())
            {
                // disregard events that aren't about the current service playlist
                return;
            }

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action))
            {
                // The sender must supply a valid PlaybackState name: Enum.valueOf throws on a null
                // or unknown name.
                String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps)
                {
                    // Preparing: the title is taken from the service, the pause button is shown,
                    // any pause blinking stops with the time made visible again, and the seek bar
                    // and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // The seek bar is looked up again here because onStop clears the cached
                    // reference.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no-track text,
                        // so the placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateNowPlaying also schedules progressUpdater when the service reports it
                    // is playing, so position updates resume.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused, the blinker toggles the time view's visibility on each tick.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws every row, because the adapter shows per-track
                // playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position is passed straight to the seek bar and to TimeFormatter.format, so
                // both use whatever unit the service broadcasts. The time text is updated even
                // when no seek bar exists.
                int pos = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                if (seekBar != null)
                {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no-track placeholder. A non-empty text is
                // blanked when the service is stopped and the title is not already the
                // placeholder. For example, a late "Song A" arriving after Stopped leaves the
                // title empty.
                String nowPlaying = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the track title. A null extra leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the player's state. It returns a Boolean telling onPostExecute whether the list must be
     * redrawn. It works on the activity held in its `activity` field.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio261556 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set whenever any cache entry is changed, so the adapter is only notified when
            // something visible could differ.
            boolean shouldRefresh = false;

            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null)
            {
                // Queued downloads are only started while NetworkState reports Wi-Fi.
                final boolean downloadAllowed = NetworkState.isWifi();

                if (activity.audioService != null)
                {
                    // When the service holds a different playlist, an empty AudioItem stands in
                    // for the current item, so no row of this list is treated as the one playing.
                    boolean currentPlaylistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = currentPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int num = activity.playlist.size();
                    // The loop also checks isCancelled, so the cancel(true) issued in onStop ends
                    // the pass between items.
                    for (int i = 0; i < num && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean currentItemIsPlaying = item.isSameAs(audioItem);

                            if (activity.cacheService.isItemPresent(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A flagged item stays flagged only while
                                // its cached file exists; otherwise the flag is dropped.
                                if (cacheItem.pinned)
                                {
                                    if (!activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        shouldRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unflagged item marked DOWNLOADED becomes flagged if its
                                    // file exists, or falls back to NONE if the file is gone.
                                    // Either change triggers a redraw.
                                    if (activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    shouldRefresh = true;
                                }

                                // Download any queued items when allowed
                                CacheItem.CacheState state = cacheItem.state;
                                // Only items that are downloadable and are not live streams are
                                // fetched. A queued live stream stays queued.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    boolean canDownload = (item.isDownloadable() && !item.type.isLiveStream());
                                    if (canDownload)
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A row left in PLAYING or STREAMING state while the service
                                    // plays something else is reset to STOPPED, which clears stale
                                    // indicators.
                                    if (!currentPlaylistIsPlaying || !currentItemIsPlaying)
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        shouldRefresh = true;
                                    }
                                }
                            }

                            // The row being played gets STREAMING or PLAYING from the service, or
                            // PAUSED when paused. In any other player state, `continue` leaves the
                            // entry untouched and no redraw is requested.
                            if (currentPlaylistIsPlaying && currentItemIsPlaying)
                            {
                                // Make the current track show the player's state
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.cacheService.setItemState(uri, state);
                                shouldRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the flag and file checks run. A `continue` skips
                    // items that are already consistent: a flagged item whose file exists, or
                    // anything not DOWNLOADED. Only real changes set shouldRefresh.
                    int num = activity.playlist.size();
                    for (int i = 0; i < num && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.isItemPresent(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned)
                                {
                                    if (activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                shouldRefresh = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            return shouldRefresh;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a Boolean. The redraw is skipped after cancellation or
            // when nothing changed.
            Boolean b = (Boolean) result;
            if (!isCancelled() && b && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION, is ignored before playTrack touches the
     * playlist.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id is the action, which
     * onContextItemSelected switches on. The menu is built only for a valid index. The track-info
     * entry appears only when the item exists. The ringtone entry also needs a telephony-capable
     * device.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Below Android M writing system settings needs no runtime grant, so true is returned. From M
     * on, the user must have granted it through Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * On return from the write-settings screen, the pending ringtone, notification or alarm action
     * is resumed only if the grant now exists and an action is pending. If the grant is still
     * missing, the pending action is dropped. The call to super happens for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50: returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingResultCode != -1)
                {
                    setAudioWithPermission(pendingRequestCode, pendingResultCode);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Holds the pending action code (1 ringtone, 2 notification, 3 alarm), and the next field
     * holds the track index, despite its name. -1 in either means nothing is pending. They carry
     * the choice across the settings screen, the rationale dialog and the permission callback.
     */
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final View view = v;
            int id = view.getId();

            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    play.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
                    play.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                    startService(play);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is playing this list, previous and next are delegated to it.
                // Otherwise only the local selection moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prev);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE. The message describes the new state:
                // from SEQUENTIAL the next mode is SHUFFLE and the toast reads shuffle on.
                final Playlist.ShuffleMode shuffle = getPlaylistMode();
                final Playlist.ShuffleMode next = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                final String message = shuffle == Playlist.ShuffleMode.SEQUENTIAL ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
                setShuffleMode(next, message);
            }
            else if (id == R.id.indicator_repeat)
            {
                // The switch starts from the playlist's current mode, so each press moves to the
                // next one.
                Playlist.RepeatMode next = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each press cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back
                // to OFF, with a toast naming the new mode.
                switch (next)
                {
                    case OFF:
                        next = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(next, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        next = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(next, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        next = Playlist.RepeatMode.OFF;
                        setRepeatMode(next, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index stored by onCreateContextMenu. An id of -1 and any unknown
     * group go to super. Every known group returns true, even when its feature flag is off and
     * nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int index = item.getItemId();
        if (index != -1)
        {
            final int menuGroup = item.getGroupId();
            switch (menuGroup)
            {
                // set as ringtone
                case 1:
                    // Setting a sound takes two grants. Write-settings is checked here first, then
                    // setAudioWithPermission checks storage access before SetRingtoneService is
                    // started.
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAudioWithPermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                // set as notification sound
                case 2:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAudioWithPermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                // set as alarm sound
                case 3:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAudioWithPermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // share
                case 4:
                    if (shareMenuEnabled)
                    {
                        Intent share = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                // When the built text is empty, the station's fallback name is
                                // shared instead.
                                String sharingText = buildNowPlayingText(audioItem);

                                if (sharingText.length() == 0)
                                {
                                    sharingText = getString(R.string.listening_to, StationNames.getName(this, fallbackNameId));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, sharingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null)
                        {
                            startActivity(share);
                        }
                    }
                    break;

                // track info
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The item is stored before showDialog, because onPrepareDialog reads
                            // trackInfoItem to start the lookup that fills the details dialog.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                    break;

                // download and play
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Builds an auto-play PendingIntent that the cache service fires once
                            // the download finishes. It carries the track index, playlist id,
                            // manager prefix and title. It also carries a second PendingIntent
                            // that reloads the saved playlist JSON, so the service can rebuild the
                            // list. Each PendingIntent gets its own RequestCodes.next value, so
                            // the two are never merged by the system.
                            int requestCode = RequestCodes.next();

                            Playlist resumePlaylist = playlist;

                            String resumeTitle = audioItem.title;

                            // Assemble an Intent for the AudioService to auto play the specified track
                            Intent autoPlay = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                            autoPlay.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
                            autoPlay.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                            if (resumePlaylist != null)
                            {
                                autoPlay.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", resumePlaylist.id);
                            }
                            autoPlay.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261556_PlaylistManager.getPrefix());
                            if (resumeTitle != null && !resumeTitle.isEmpty())
                            {
                                autoPlay.putExtra("com.teldalio.musicradio.extra.TITLE", resumeTitle);
                            }
                            Intent reloadIntent = Radio261556_PlaylistManager.createLoadIntent(this, "Radio261556_playlist.json");
                            PendingIntent resumeIntent = PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0);
                            autoPlay.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", resumeIntent);

                            final PendingIntent intent = PendingIntent.getService(this, requestCode, autoPlay, 0);

                            if (intent != null)
                            {
                                // With a bound cache service the download is requested directly.
                                // Otherwise AudioCacheService is started with a DOWNLOAD intent
                                // carrying the same uri and auto-play intent.
                                if (cacheService != null)
                                {
                                    cacheService.downloadItem(audioItem.uri, false, true, intent);
                                }
                                else
                                {
                                    final Intent download = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                    download.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", intent);

                                    startService(download);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // queue download
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Queues a download without auto-play, either through the bound cache
                            // service or by starting it with a DOWNLOAD intent.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {
                                final Intent download = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;

                // cancel download
                case 13:
                    // Cancelling needs the bound cache service. There is no intent-based fallback
                    // here.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // play
                case 14:
                // Groups 14 and 15 both start the chosen track through playTrack.
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // pause the current track
                case 16:
                    // Pause and stop only act when the chosen index is the current track of the
                    // playlist the service holds. Auto-play is switched off first.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;

                // stop the current track
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;

                // start over
                case 18:
                    // Resets the track's saved progress to zero. If it is the track currently
                    // selected in the service's playlist, playback is stopped first, and the row
                    // is redrawn even without a cache service. Otherwise a redraw happens only
                    // when the progress was reset.
                    if (audioService != null && playlist != null)
                    {
                        boolean hasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean playerIsCurrentlyPlaying = hasPlaylist && playlist.isCurrentIndex(index);

                        boolean refresh = false;
                        if (playerIsCurrentlyPlaying)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                                refresh = true;
                            }
                        }

                        if (refresh)
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // delete download
                case 19:
                    // Deletes the cached copy through the bound service, or by starting
                    // AudioCacheService with a DELETE intent.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                final Intent delete = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.teldalio.musicradio.extra.FROM_URI", audioItem.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups are passed to super. All groups handled above fall through to
                    // the `return true` below.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio261556_activity_title);
    }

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
     * Order matters here. The control stub is inflated before the buttons are looked up, and the
     * RecyclerView exists before refreshList may run. Saved state is restored before deciding
     * whether to load, expand or build the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio261556_activity_title);

        // The stub is replaced by the radio_controls layout. Passing NO_ID to setInflatedId keeps
        // the inflated root's own id.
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

        // The buttons are looked up only if no reference is cached, and each gets this activity as
        // its click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check, so the content layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the fallback station name has not been resolved yet. StationNames supplies the
        // default id.
        if (fallbackNameId == -1)
        {
            fallbackNameId = StationNames.getDefaultId(this);
        }

        boolean orientationChanged;

        // orientationChanged is true when the details dialog was showing or a lookup was in
        // progress. It makes the load below use a maximum age of 0 instead of one day (86,400,000
        // ms).
        if (savedInstanceState != null)
        {
            orientationChanged = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = orientationChanged;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                orientationChanged = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            orientationChanged = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra names a track to start. -1 means none. It is used once,
            // either in refreshList or when the service connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is already loading, the activity waits for its broadcast and only
        // recomputes the flags on a fresh start. Otherwise an expandable playlist is loaded from
        // JSON, and a fixed one is built immediately.
        if (!Radio261556_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio261556_track_types, R.array.Radio261556_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Reload at most once a day unless the activity is being recreated
                loadPlaylist(!showingTrackInfo && !orientationChanged ? 86400000L : 0L);
            }
            else
            {
                // Builds the playlist straight from the four resource arrays. It uses the same
                // name and modes as expandPlaylist, so the two kinds of playlist compare alike.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio261556/radio_playlist_26";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio261556_track_files, R.array.Radio261556_track_titles, R.array.Radio261556_track_descriptions, R.array.Radio261556_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio261556_track_types, R.array.Radio261556_track_files);
            }

            // The progress item is re-shown when an expansion is still running from before the
            // activity was recreated.
            if (Radio261556_PlaylistManager.isExpanding(this))
            {
                enableRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the text color comes from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout topAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, topAdLayout);
    }

    /**
     * Saves the scroll position and playback state in case the activity is not resumed. It also
     * resets retainingConfig, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();

        retainingConfig = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache pass, unbinds the service and unregisters all three receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio261556_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is also cleared, so the next onStart binds again.
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so they are looked up again. A null trackTitleView also lets
        // updateNowPlaying rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;

        disableRefreshItem();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels any running track-info lookup so its callback does not show dialogs on a dead
     * activity.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Publishes an empty playlist, with the current shuffle mode and the shared name, as the
     * manager's current list. The service receives the resource array ids and the JSON file name,
     * and it saves after expanding. The refresh item shows progress until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.teldalio.musicradio.Radio261556.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261556_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261556/radio_playlist_26";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio261556_PlaylistManager.setCurrentPlaylist(builder.build());

        int filesResId = R.array.Radio261556_track_files;
        int titlesResId = R.array.Radio261556_track_titles;
        int descriptionsResId = R.array.Radio261556_track_descriptions;
        int typesResId = R.array.Radio261556_track_types;
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", filesResId);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261556_playlist.json");
        expandIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        enableRefreshItem();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Expandable playlists re-check the manager's stored status on return. EXPANDED triggers a new
     * expansion. SAVED reloads from JSON with a one-day maximum age. Any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio261556_PlaylistManager.readStatus(this);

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
     * Binds with a START intent when neither bound nor already binding. It registers each receiver
     * only once, since onStop resets them to null.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Checking both flags prevents a second bind when onStart runs again before
        // onServiceConnected has fired.
        if (!audioBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261556.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * The share item is pinned to the toolbar or removed according to showShareAction. The refresh
     * item is kept only for expandable playlists. startProgressWhenReady replays a progress
     * request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem share = menu.findItem(R.id.share);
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

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                enableRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view to show progress. Without the item yet, it only
     * records the request for onCreateOptionsMenu.
     */
    private void enableRefreshItem()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the pending request, so a later menu creation does not show progress.
     */
    private void disableRefreshItem()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The repeat items need a playlist. The shuffle items leave handled false, so super also sees
     * them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    final Playlist.RepeatMode r = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(r, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    final Playlist.RepeatMode r = Playlist.RepeatMode.OFF;
                    setRepeatMode(r, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    final Playlist.RepeatMode r = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(r, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                final Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleOn, null);
                break;

            case R.id.shuffle_mode_off:
                final Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleOff, null);
                break;

            // Prefers the service's now-playing text plus the current item's shareable uri. For
            // example "Song" and a uri give listening_to("Song") followed by a space and the uri.
            // It then falls back to the playlist's current item, and finally to the fallback
            // station name.
            case R.id.share:
            {
                String sharingText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        sharingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri())
                    {
                        if (sharingText.length() > 0)
                        {
                            sharingText += " ";
                        }

                        sharingText += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem current = playlist.getCurrentItem();
                    sharingText = buildNowPlayingText(current);
                }

                if (sharingText.length() == 0)
                {
                    sharingText = getString(R.string.listening_to, StationNames.getName(this, fallbackNameId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(share);
                handled = true;
                break;
            }

            // Saves the scroll position first, because the re-expanded list is rebuilt and
            // refreshList restores that position.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean retainingConfig;
    private boolean autoPlayFirst;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is read back in onCreate. The details dialog's scroll offset is
     * captured only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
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

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, together with the
     * playlist's playback state and current index. commit writes synchronously, so the value is on
     * disk before the activity may be killed.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Scrolls to the stored row index, 0 if none was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Repeat and shuffle modes are kept in this shared, private preferences file, separate from
     * the activity's own preferences.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
    }

    /**
     * Reads the shuffle mode from the playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The first call creates the adapter with this activity as its listeners, and later calls just
     * swap the playlist. After the scroll restore, a pending autoPlayTrack is played once, but
     * only if the service is stopped or paused. For example, autoPlayTrack 2 with a stopped
     * service plays track 2 and resets the field to -1.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261556);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0) {

                // isSameAs returning true is stored under the name playlistChanged.
                boolean playlistChanged = playlist.isSameAs(audioService.getPlaylist());

                // Precedence is isStopped() || (isPaused() && !playlistChanged).
                if (audioService.isStopped() || audioService.isPaused() && !playlistChanged)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // autoPlayFirst is set false in onCreate, so this path returns unless something
                // else sets it.
                if (!autoPlayFirst) {
                    return;
                }

                boolean playlistChanged = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playlistChanged) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * statusText keeps the text even when the view is missing. It is saved in onSaveInstanceState
     * and compared against the placeholder by the receivers.
     */
    private void setTrackTitle(String description)
    {
        statusText = description;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(description);
        }
    }

    /**
     * The time view is looked up lazily, because onCreate does not cache it and the stub may not
     * have been inflated yet.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * -1 means the text color is taken from the toolbar theme; otherwise the swatch's text color
     * is used. The accent color is computed from it, but only textColor is applied to the controls
     * below.
     */
    private void applyThemeColors(int swatchTextColor) {

        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = swatchTextColor;
        }

        accentColor = textColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }

        final ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True while the details dialog is shown. The dialog's OK and cancel listeners clear it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Index of a track to start automatically. -1 means none is pending.
     */
    private int autoPlayTrack = -1;

    private TrackInfoLoader cacheStatus;

    // Object references
    private Playlist playlist;

    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate resolves the default station name id used in share texts.
     */
    int fallbackNameId = -1;

    private String statusText;

    /**
     * True when the playlist is loaded and expanded by the manager rather than built from
     * resources. It controls saving in onStop and re-checking in onRestart.
     */
    private boolean playlistExpandable;

    private boolean needRefreshAction;

    /**
     * Remembers a progress request that arrived before the refresh menu item existed.
     */
    private boolean startProgressWhenReady;

    private MenuItem refreshItem;

    private int swatchColor;

    private PlayerType playbackMode = PlayerType.STREAM;

    private CacheSyncTask cacheSyncTask;

    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Created on the thread that constructs the activity. Track-info callbacks post their dialog
     * work through it onto that thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * -1 means no swatch color is available, so only the text colors are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            swatchColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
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

    private int rotation = -1;


    /**
     * audioBound is true between connect and disconnect or unbind. bindRequested covers the gap
     * between bindService and onServiceConnected.
     */
    private boolean audioBound = false;
    private AudioService audioService;
    private boolean bindRequested = false;

    /**
     * On connect, the service is taken from the binder's reference and the display is brought up
     * to date. When the service already holds a non-empty list that isSameAs ours, the activity
     * adopts the service's object, so both share one instance. When the service has no list or an
     * empty one, it gets ours. A different non-empty list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            audioBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {

                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending AutoPlayTrack wins over autoPlayFirst. Both are cleared here so
                // neither runs again from refreshList.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }

                if (autoPlayFirst) {
                    playTrack(0);

                    autoPlayFirst = false;
                }
            }
        }

        // Only the bound flag is cleared. The audioService reference is kept until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * Acts only when the service is playing this playlist. The title is rewritten only when no
     * title view is cached, which is the case after onStop or playTrack. A position of -1 shows
     * "0:00". While playing, progressUpdater is scheduled to run one second later.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display strings for error toasts. Any other value
     * throws IllegalArgumentException.
     */
    private String describeRingtoneType(int type)
    {
        int id;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Records the pending action, then checks storage permission. When a rationale is due, a
     * confirm dialog asks first. The request code is the action number 1 to 3, so
     * onRequestPermissionsResult can pick the sound type. With the permission already granted, the
     * sound is set at once and the pending fields are cleared.
     */
    private void setAudioWithPermission(int permissionsRequest, int trackIndex)
    {
        pendingRequestCode = permissionsRequest;
        pendingResultCode = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String storagePermissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio261556.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                    }
                };

                showConfirmDialog(storagePermissionRequest, listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionsRequest);
            return;
        }

        switch (permissionsRequest)
        {
            case 1:
                setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    /**
     * Request codes 1 to 3 are the action numbers from setAudioWithPermission, and
     * pendingResultCode supplies the track index. The pending fields are cleared in every case,
     * including refusals.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for a ringtone. Each failed check shows its own toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setAudioAs(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, describeRingtoneType(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a telephony manager, assume the device is a phone
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Play and pause are shown alternately. A playing state counts only when the service is on
     * this playlist, so another list's playback shows the play button here.
     */
    private void updatePlayButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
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
     * True for a non-null uri that differs from the last stream whose status lookup failed. A
     * failing stream is therefore not queried again until another one fails.
     */
    private boolean isNewBadHtml(String address)
    {
        return address != null && !address.equals(lastBadHtml);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The mode is applied to the service and to the playlist, then stored under REPEAT_MODE. A
     * toast appears only for a non-empty message; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both the activity's playlist and the service's playlist are updated, because they can be
     * separate objects when the service plays another list. The mode is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffle;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Records the pending action, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles. Cancel or
     * dismissal clears the pending action.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex)
    {
        pendingRequestCode = request;
        pendingResultCode = trackIndex;

        String modifySettingsRequest = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent modifySettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        modifySettings.setData(Uri.parse("package:com.teldalio.musicradio"));
                        startActivityForResult(modifySettings, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingResultCode = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        };

        showConfirmDialog(modifySettingsRequest, listener, cancelListener);
    }

    /**
     * The same listener serves both buttons, and the `which` argument tells them apart.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private View trackInfoView;

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Receives the cache service connection events.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The current cache file is switched before this activity's own cache file is preloaded.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");

            cacheService.preloadFile("Radio261556_cache.dat");
        }

        // Clears only the bound flag and cacheStatus. The cacheService reference is kept.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;

            cacheStatus = null;
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Runnable that is invoked when updating the progress.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {

                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private SeekBar seekBar;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    AudioItem trackInfoItem;

    TrackInfoTask trackInfoTask;

    /**
     * Written from the stream-status callback and read on the UI thread, so it is declared
     * volatile.
     */
    volatile String lastBadHtml;

    private static final int DIALOG_AUDIO_DETAILS = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

    /**
     * For DIALOG_AUDIO_DETAILS, the cached view is filled from the trackInfo fields, and the
     * heading, line and text of any empty field are hidden. For DIALOG_WAIT_TRACK_INFO, the lookup
     * that will eventually replace the wait dialog is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_AUDIO_DETAILS:
                if (showingTrackInfo && trackInfoView != null)
                {
                    final View view = trackInfoView;

                    TextView textView;
                    View detailView;
                    View detailLine;

                    textView = (TextView) view.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String title = trackInfoTitle;
                        if (title != null && title.length() > 0)
                        {
                            textView.setText(title);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    detailView = view.findViewById(R.id.artist_heading);
                    detailLine = view.findViewById(R.id.artist_line);
                    textView = (TextView) view.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (detailView != null) {
                            detailView.setVisibility(View.VISIBLE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    detailView = view.findViewById(R.id.album_heading);
                    detailLine = view.findViewById(R.id.album_line);
                    textView = (TextView) view.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (detailView != null) {
                            detailView.setVisibility(View.VISIBLE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }


                    detailView = view.findViewById(R.id.year_heading);
                    detailLine = view.findViewById(R.id.year_line);
                    textView = (TextView) view.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (detailView != null) {
                            detailView.setVisibility(View.VISIBLE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    detailView = view.findViewById(R.id.shoutcast_heading);
                    detailLine = view.findViewById(R.id.shoutcast_line);
                    textView = (TextView) view.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (detailView != null) {
                            detailView.setVisibility(View.VISIBLE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    detailView = view.findViewById(R.id.description_heading);
                    detailLine = view.findViewById(R.id.description_line);
                    textView = (TextView) view.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (detailView != null) {
                            detailView.setVisibility(View.VISIBLE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll offset is restored through post, so it runs after the
                            // dialog has been laid out; scrolling earlier would have no effect.
                            final ScrollView scrollview = (ScrollView) view.findViewById(R.id.scrollview);
                            if (scrollview != null)
                            {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                        if (detailLine != null) {
                            detailLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_WAIT_TRACK_INFO:
            {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams get a status-page lookup unless the same uri failed last time,
                    // in which case only the basic item info is shown.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {

                            trackInfoItem = audioItem;

                            StreamInfoTask2.Listener callback = new StreamInfoTask2.Listener() {
                                public void onStreamStatus(StreamStatus streamStatus) {
                                    // Remember a stream whose status page could not be read
                                    if (streamStatus == null || streamStatus == StreamStatus.empty()) {
                                        // The stream is remembered so the next request for it
                                        // skips the lookup.
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, streamStatus);
                                }
                            };

                            StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamStatus.empty());
                        }
                    } else {
                        // Other items have their tags read, from an asset descriptor for assets
                        // and through StreamInfoTask otherwise. The callback clears the task
                        // fields and posts the dialog swap to the handler.
                        trackInfoItem = audioItem;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            public void onTrackInfo(final String title, final String album, final String artist, final String year)
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                                            // An empty or missing tag title falls back to the
                                            // item's own title. The description always comes from
                                            // the item.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_AUDIO_DETAILS);
                                        }
                                    });
                                }
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset path example: folder "music" and uri "a.mp3" give
                                // "music/a.mp3". A null or empty folder uses "a.mp3" alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                AssetFileDescriptor f = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{f});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(audioItem, StreamStatus.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask remoteTask = new StreamInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the wait dialog is simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Scroll offset of the details dialog. It is restored after recreation and reset to 0 for each
     * new lookup.
     */
    int trackInfoScrollY;

    /**
     * Each dialog is created once per id and reused through onPrepareDialog until removeDialog
     * discards it. The details view is inflated here and kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_AUDIO_DETAILS:

                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case DIALOG_WAIT_TRACK_INFO:
            {
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling the wait dialog stops the lookup and removes the dialog, so the next
                // request builds a fresh one. With no running task, nothing is done.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The task fields are cleared at once, since this may run from a lookup callback. The dialog
     * work is posted to the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus status)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    fillTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_DETAILS);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With a usable status, the song title is appended after two line separators; for example
     * "Radio X" and "Tune" give "Radio X", a blank line, then "Tune". A five-line block of online
     * state, listeners, peak, maximum and bitrate is also built. Artist, album and year are always
     * emptied.
     */
    private void fillTrackInfo(AudioItem item, StreamStatus status)
    {
        String shoutcast;
        if (status != null && status != StreamStatus.empty()) {
            String newline = System.getProperty("line.separator");

            trackInfoTitle = status.getSongTitle().length() > 0 ?
                    item.title + newline + newline + status.getSongTitle() :
                    item.title;
            shoutcast =
                    getString(status.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, status.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, status.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, status.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds "title (artist, album, year)" from whichever details exist, then appends the uri when
     * it is shareable. For example, artist "A" and year "1999" give "Song (A, 1999)"; album "B"
     * alone gives "Song (B)". Without a title, the uri is used. The result is always wrapped in
     * the listening_to string.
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

                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to read the saved JSON subject to the given maximum age. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261556.PlaylistManager.action.LOAD", null, this, Radio261556_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261556_playlist.json");
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The save intent carries only the file name, so the playlist itself is published to the
     * manager's current-playlist slot before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261556.PlaylistManager.action.SAVE", null, this, Radio261556_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261556_playlist.json");
        Radio261556_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The index is set on the playlist first, so the list highlights it even when nothing plays.
     * Playback starts only when the adapter has an item at that index and the service is bound.
     * trackTitleView is cleared so updateNowPlaying rewrites the title. When the service is not
     * bound yet, it is bound with the same play intent and the display update is left to
     * onServiceConnected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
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

            trackTitleView = null;

            if (!audioBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loaded)
    {
        // Only when the service holds a list that isSameAs the loaded one, but does not match the
        // activity's current object, is the service's current track carried over. The service's
        // index is kept if it still points at the item being played. Otherwise the item is
        // searched for in the loaded list, first as an item and then by uri. An index not found
        // there leaves the loaded selection unchanged.
        if (audioService != null && loaded != null)
        {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.ensureInitialized();

                if (!serviceList.matches((Object) playlist))
                {
                    if (!serviceList.isSameAs(loaded))
                    {
                        return;
                    }

                    int index = serviceList.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = loaded.indexOf(item);
                            if (index == -1)
                            {
                                // Try again, looking for just the url this time
                                index = loaded.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The loaded list takes over the service's playback state, so rows reflect the
                // real player before the service receives it.
                loaded.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or with an empty file name. Otherwise the file at the
     * service's path for that name must exist on disk.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }
}
