/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService, mostly by sending it play, pause, stop, previous and next intents. The playlist is
 * either built on the spot from resource arrays or obtained from Radio261594_PlaylistManager,
 * which loads or expands it in a service and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop undoes both, so service-driven UI updates arrive only between those two calls.
 * Context-menu actions download or delete cached copies, fetch track info through background tasks
 * and a two-stage dialog, share text, or hand an item to SetRingtoneService after permission
 * checks. The fields playlist, audioService and audioCacheService are shared by all these paths
 * and can be null, for example before the service connects.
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
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateContextMenu with a row index.
 */
public class Radio261594 extends AndromoActivity
        implements View.OnClickListener,
             PlaylistAdapter.ItemClickListener,
             PlaylistAdapter.ContextMenuListener {

    //////////////////////////////////////////
    //  Public methods
    //////////////////////////////////////////

    @Override
    public void onItemClick(int i) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored so playTrack is only
        // asked to select a real row.
        if (i < 0) return;
        // playTrack moves the playlist cursor to the row and, if the service is bound, hands it
        // the playlist and a play intent for that index.
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int i) {
        // Each added item uses its group id for the action and its item id for the row, and
        // onContextItemSelected decodes both; for example, a ringtone request on row 4 becomes
        // group 1, item 4.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry (group 6) is offered only when the row has an item;
                // otherwise the header falls back to a generic title.
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also withheld on devices that hasTelephony reports as having
            // no phone, matching the later check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            // Notification, alarm and share entries depend only on their enable flags, which are
            // fixed field values in this class.
            if (notificationEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //////////////////////////////////////////
    //  AndromoActivity methods
    //////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261594_activity_title);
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
        // The parent activity class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared static ParentChecker with this key
        // string.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //////////////////////////////////////////
    //  AppCompatActivity methods
    //////////////////////////////////////////

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings passes when it opens the system
        // write-settings screen; the result code is not used, and canWriteSettings is asked again
        // instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The pending sound action is resumed only if both the type and the row were still
                // recorded; a cancelled dialog would already have reset them to -1.
                if (pendingType != -1 && pendingPosition != -1)
                    setAsSound(pendingType, pendingPosition);
            }
            else {
                // Without the permission the pending request is discarded, so a later grant does
                // not replay an old action.
                pendingType = -1;
                pendingPosition = -1;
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
        // Button ids are compared with if/else rather than a switch over the ids.
        if (view == null) return;
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the whole playlist to the service first, so the service switches to
                // this list even if it held another; the index sent is the playlist's current
                // index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next are forwarded to it;
            // otherwise only the playlist's own cursor moves and the list is redrawn so the
            // highlighted row follows.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                // With neither a service on this playlist nor a playlist at all, the user only
                // gets an error toast.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between exactly two modes and stores the choice through
            // setShuffleMode, which also shows the matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the cycle OFF, ONE_TRACK,
            // ALL_TRACKS, OFF begins with ONE_TRACK on the first tap.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * The action comes from the item's group id and the row from its item id, both set in
     * onCreateContextMenu; unknown groups go to the superclass, and every known group returns true
     * even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // NO_POSITION means the item carries no row, so the selection is left to the superclass.
        if (index == RecyclerView.NO_POSITION) return super.onContextItemSelected(item);

        int group = item.getGroupId();
        String toastText;

        switch (group) {
            // Starts a download without autoplay. Live streams and undownloadable items are skipped.
            // The bound cache service is called directly when available; otherwise an intent
            // starts AudioCacheService, so the action still works before binding.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        }
                        else {
                            // The fallback intent sets AUTOPLAY to false, whereas group 11 sets it
                            // true and adds a play intent.
                            Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound cache service when present or by starting
            // AudioCacheService with a DELETE action otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unlike group 19, this deletion has no intent fallback and does nothing until the
            // cache service is bound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.deleteItem(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the selected row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Downloads the item and attaches a PendingIntent that plays it afterwards, carrying
            // the row index, player type 3, the playlist id, the manager's prefs name, the title
            // and a second PendingIntent that reloads the saved playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null &&
                            selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                        // Request codes come from RequestCodes.next rather than a constant
                        // because, with flags 0, getService hands back an existing PendingIntent
                        // that matches both intent and code, keeping its old extras such as an
                        // earlier row index.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // Play the item once its download has completed.
                        Intent playIntent = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        // currentPlaylist is a copy of the field, already known to be non-null in
                        // this branch, so the id extra is always added here.
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio261594_PlaylistManager.getPrefsName());
                        // The title extra is left out when the item has a null or empty title.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.teldalio.musicradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio261594_PlaylistManager.createLoadIntent(this, "Radio261594_playlist.json");
                        playIntent.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent is reported as being unable to start the audio
                        // service, and no download is requested.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selectedItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.teldalio.musicradio.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                intent.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Resets the row's stored progress to 0; if that row is the service's current track on
            // this same playlist, playback is stopped first with autoplay off. Without a cache
            // service only the stop happens, and the list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Pause here, and stop in group 17, act only when the row is the service's current
            // track on this same playlist; any other row is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Track info is fetched in two stages: the row is stored in pendingItem and progress
            // dialog 3 is shown, then onPrepareDialog for id 3 starts the background task that
            // reads the tags.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Shares a plain-text description of the chosen row through ACTION_SEND; a missing
            // playlist or row shows a toast and no intent is started.
            case 4:
                if (shareEnabled) {

                    Intent intent = null;

                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null) {
                            String shareText = getNowPlayingText(selectedItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            toastText = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        toastText = getString(R.string.error_no_playlist);
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) startActivity(intent);
                }
                break;
            // Groups 3, 2 and 1 need WRITE_SETTINGS first; without it requestWriteSettings records
            // the action and row and sends the user to the system screen, and onActivityResult
            // resumes the action. The action code passed to setAsSound equals the group id.
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setAsSound(3, index);
                    else
                        requestWriteSettings(3, index);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setAsSound(2, index);
                    else
                        requestWriteSettings(2, index);
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setAsSound(1, index);
                    else
                        requestWriteSettings(1, index);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and progress state, then gets a playlist in
     * one of three ways: load the expandable playlist from the manager, build a static one from
     * resources, or, while the manager is loading, wait for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart, which registers all three
        // receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio261594_activity_title);

        // The controls come from a ViewStub inflated with radio_controls; setInflatedId(-1) leaves
        // the inflated root with the id it already has, and the stub is hidden if inflation
        // returned nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        // Each button is looked up only when not already set and then wired to onClick;
        // updatePlayButtons repeats the same lazy lookup.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because recyclerView is used without a null check
        // here and in playTrack and the click handlers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1 and takes the default station here; it is read only to build the
        // station-name share text.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean handled = false;

        // Restores the track-info dialog fields, status text and refresh flags; a restored
        // pendingItem means a track-info fetch was under way and sets handled, which later makes
        // loadPlaylist ask for a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                handled = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitleText stores statusText again, so this only pushes the saved text into
            // the title view.
            if (statusText != null) setTrackTitleText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // This restored value survives only when the manager is still loading; otherwise it is
            // recomputed from the resource arrays below.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launching intent names a row to start once both playlist and
            // service exist; refreshList and the service connection consume it and reset it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending always starts false here, so only an explicit AutoPlayTrack row can
        // autoplay from this start.
        autoPlayPending = false;

        // Checking the manager first keeps a second LOAD from being sent while one is already
        // running; in that case the result arrives later through PlaylistManagerReceiver.
        if (!Radio261594_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio261594_track_types,
                    R.array.Radio261594_track_files);

            if (playlistExpandable) {
                //
                // Enforce an action button so the user can get the playlist.
                //
                refreshNeeded = true;
                //
                // Allow a cached playlist of up to a day, unless the track info
                // dialog is being restored.
                //
                loadPlaylist((showingTrackInfo || handled) ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                //
                // Build the static playlist.
                //
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The builder name matches the one used in expandPlaylist, so static and expanded
                // playlists of this screen share it.
                builder.name = "Radio261594/radio_playlist_61";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                                R.array.Radio261594_track_files,
                                R.array.Radio261594_track_titles,
                                R.array.Radio261594_track_descriptions,
                                R.array.Radio261594_track_types);
                // Repeat starts OFF on every build while shuffle is taken from getShuffleMode,
                // which here falls back to the service's mode or SEQUENTIAL because playlist is
                // not yet set.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();
                // refreshList attaches the adapter and may start the autoplay track if the service
                // is already bound.
                refreshList();
            }
        }
        else {
            //
            // The manager is loading.  Compute expandability if not
            // handling instance state.
            //
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                   R.array.Radio261594_track_types,
                                                   R.array.Radio261594_track_files);
                // While the manager is busy, the refresh action is shown only for an expandable
                // list.
                refreshNeeded = playlistExpandable;
            }

            //
            // Show refresh progress while the playlist manager is expanding.
            //
            if (Radio261594_PlaylistManager.isExpanding(this)) {
                // refreshItem is normally still null because the options menu is built later, so
                // this only sets progressPending and onCreateOptionsMenu starts the indicator.
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it into the same layout
        // again.
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // applyTheme(-1) takes the text color from the toolbar theme; onToolbarSwatchReady calls
        // it again with a real color once available.
        applyTheme(-1);
    }

    /**
     * Builds dialog 3, an indeterminate progress dialog shown while track info loads, and dialog
     * 2, the track info view; their content and the background task are set up in onPrepareDialog,
     * which runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        ProgressDialog progressDialog = null;
        Dialog dialog;
        switch (id) {

            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog
                // so the next showDialog(3) builds it afresh; with no task set, cancelling leaves
                // the state as it is.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear showingTrackInfo so a later recreation
                                // does not bring the dialog back.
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
                dialog = alertDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is set the share action is pinned to the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (shareVisible) {

            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is remembered only when the refresh action is needed, and a request recorded
        // earlier in progressPending starts the indicator now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) startRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same content ad layout used by onCreate.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        //
        // Ensure an active info task does not access disposed stuff.
        //
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // pendingItem is cleared even when no task was running, so no track-info request outlives
        // the activity.
        pendingItem = null;

        // Dropping the service reference makes the null checks elsewhere skip service calls;
        // unbinding itself happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        String message;
        int id = item.getItemId();
        switch (id) {

            // The go-to-current-track action always answers with the no-current-track toast on
            // this screen.
            case R.id.goto_current_track:
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so refreshList can scroll back to it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices from the menu need a playlist and show no toast because the
                // message is null.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:

                // Share text prefers the service's now-playing text when it has a track, then
                // appends the item's shareable URI after a space; for now-playing text "Song" the
                // result is the listening_to string filled with "Song", a space, then the URI.
                // Otherwise the playlist's current row is described.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem item1 = playlist.getCurrentItem();
                            shareText = getNowPlayingText(item1);
                        }
                    }
                }

                // An empty result falls back to the listening_to string filled with the station
                // name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            // handled is not set for the shuffle items, so after switching mode they are passed on
            // to super.onOptionsItemSelected as well.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // The stop item is reported as handled even when no service is bound and nothing
                // was sent.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (handled) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playlist's state so restoreListPosition can
        // return to the row later.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 the info view is filled from the track fields; for dialog 3 the task that
        // fetches those fields is started. Each optional field hides its heading, divider line and
        // text when empty so no blank section shows.
        super.onPrepareDialog(id, dialog);

        if (id == 2 && showingTrackInfo && trackInfoView != null) {

            TextView textView;
            View view;

            // An empty or null title shows the track_has_no_title text instead.
            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
                textView.setText(trackTitle != null && trackTitle.length() > 0 ?
                        trackTitle : getString(R.string.track_has_no_title));

            view = trackInfoView.findViewById(R.id.artist_heading);
            View innerView = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, status block and description follow the same pattern: heading,
            // line and text become visible together when the value is non-empty and all three are
            // hidden otherwise.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (view != null) view.setVisibility(View.VISIBLE);
                if (innerView != null) innerView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) view.setVisibility(View.GONE);
                if (innerView != null) innerView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            innerView = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (view != null) view.setVisibility(View.VISIBLE);
                if (innerView != null) innerView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) view.setVisibility(View.GONE);
                if (innerView != null) innerView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            innerView = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (view != null) view.setVisibility(View.VISIBLE);
                if (innerView != null) innerView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) view.setVisibility(View.GONE);
                if (innerView != null) innerView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            innerView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (view != null) view.setVisibility(View.VISIBLE);
                if (innerView != null) innerView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (view != null) view.setVisibility(View.GONE);
                if (innerView != null) innerView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            innerView = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (view != null) view.setVisibility(View.VISIBLE);
                if (innerView != null) innerView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        //
                        // Restore the saved scroll position once the view is laid out.
                        //
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (view != null) view.setVisibility(View.GONE);
                if (innerView != null) innerView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
        else if (id == 3) {
            // Live streams query stream status unless the URL equals lastBadHtml; that URL gets an
            // empty status, so the dialog shows just the item title.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        // pendingItem is set again so onSaveInstanceState keeps it until
                        // showTrackInfo clears it.
                        pendingItem = item;
                        StreamInfoTask2.Listener trackInfoListener = new StreamInfoTask2.Listener() {
                            @Override
                            public void onStreamStatus(StreamStatus streamStatus) {
                                showTrackInfo(item, streamStatus);
                            }
                        };
                        // infoTask is a TrackInfoTask field, so the stream-status, asset and URL
                        // tasks all share it and onDestroy or the dialog's cancel can stop
                        // whichever one is running.
                        infoTask = new StreamInfoTask2(trackInfoListener);
                        infoTask.execute(new String[] {item.uri});
                    }
                    else {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year) {
                            // A copy carries the tags, so the playlist item keeps its own title.
                            AudioItem tags = new AudioItem();
                            // An empty title tag falls back to the playlist's own title for the
                            // row, and the description always comes from the playlist item.
                            tags.title = title != null && title.length() > 0 ? title : item.title;
                            tags.album = album;
                            tags.artist = artist;
                            tags.year = year;
                            tags.description = item.description;
                            showTrackInfo(tags, null);
                        }
                    };
                    // Asset items are opened as file descriptors here and passed to AssetInfoTask;
                    // other non-live items are read from their URI by StreamInfoTask.
                    if (item.isAsset()) {
                        infoTask = new AssetInfoTask(trackInfoListener);
                        try {
                            String filename = item.uri;

                            //
                            // Build the asset path from the playlist folder.
                            //
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // A null or empty playlist folder leaves the asset path as the bare
                            // item URI; otherwise it becomes folder, slash, URI.
                            if (assetFolder != null && !"".equals(assetFolder))
                                filename = assetFolder + "/" + filename;
                            // openFd throws IOException when the asset cannot be opened, handled
                            // below by clearing the request and posting an error dialog.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                            infoTask.execute(new AssetFileDescriptor[] {assetFileDescriptor});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // The error dialog is posted to the UI handler so it is built after
                            // onPrepareDialog returns.
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(Radio261594.this)
                                                .setTitle(R.string.error_cannot_get_track_info_from_local_file_title)
                                                .setMessage(getString(R.string.error_cannot_get_track_info_from_local_file_missing, item.title))
                                                .setIcon(R.drawable.ic_error_black_24dp)
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        infoTask = new StreamInfoTask(trackInfoListener);
                        infoTask.execute(new String[] {item.uri});
                    }
                    // The listener calls showTrackInfo when the task finishes.
                }
            }
            else {
                //
                // The progress dialog was recreated without a pending item.
                //
                if (uiHandler != null) {
                    // The error names no item because none was pending when the progress dialog
                    // was prepared.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(Radio261594.this)
                                    .setTitle(R.string.error_cannot_get_track_info_from_internet_title)
                                    .setMessage(getString(R.string.error_cannot_get_track_info_from_internet))
                                    .setIcon(R.drawable.ic_error_black_24dp)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending action type given by setAsSound, so a grant maps straight to
     * the matching RingtoneManager type for pendingPosition.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        /*
        * If request is cancelled, the result array is empty.
        */
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as a refusal, and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending action is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingType = -1;
        pendingPosition = -1;
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a stopped screen refreshes an expandable playlist according to the
        // manager's status: EXPANDED re-expands, SAVED reloads a copy up to a day old, and any
        // other status keeps the current list.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                    Radio261594_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; the long literals keep the
                // product in long arithmetic.
                loadPlaylist(24L * 60L * 60L * 1000L);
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
        // configChanging marks that the activity is being retained across a configuration change;
        // onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only while a track-info fetch is pending; its presence on restore
        // makes onCreate request a fresh playlist.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        // lastBadHtml is saved so the restored screen still skips the status query for that URL.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            //
            // Save the scroll position so the dialog presents like the user left it.
            //
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The live scroll offset is read only while the dialog shows; otherwise the key is
                // not written and onCreate restores 0 by default.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        // The refresh flags are saved so a rotation during an expansion still shows the refresh
        // action and its indicator.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // playerType is read again from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding guards against a second bindService while one is pending;
        // onServiceConnected sets serviceBound and onStop clears both.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            // The START intent carries player type 3, the same value the other intents to
            // AudioService from this screen use.
            intent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so registrations stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Brings buttons and time text in line with the service if it is already bound; otherwise
        // onServiceConnected does it.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving, cancels cache sync, unbinds, and
     * unregisters every receiver registered in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The save is skipped while the manager is saving or expanding, since the expand
            // request already asks for a save afterwards.
            if (!Radio261594_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) stops the sync loop, which checks isCancelled before each row, and
            // onPostExecute then skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Both flags are reset so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so they are looked up again; updatePlaybackUi also uses a null
        // trackTitleView as its cue to refresh the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh indicator and clears progressPending so it does not restart by
        // itself.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyTextColor) {
        //
        // Color the music controls to match the toolbar.
        //
        if (titleColor != -1) {
            // A title color of -1 means no swatch color; the controls keep their background and
            // only the text color is applied.
            toolbarColor = titleColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyTheme(bodyTextColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //////////////////////////////////////////
    //  Private types
    //////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the service's local broadcasts into UI updates: state changes switch the buttons and
     * time display, position updates move the seek bar and time text, and text updates set the
     * title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            //
            // Only react to the service while it plays this playlist.
            //
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                intent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
                switch (audioState) {
                    // Paused blinks the time text through blinkTimer, while Playing, Preparing and
                    // Stopped stop the blink through showTimeText and keep the time visible.
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        showTimeText();
                        break;
                    // Preparing shows the pause button and resets the bar and time to zero before
                    // any position arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        showTimeText();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // On Stopped the bar and time go back to zero, and a title other than the
                    // no-track text is cleared, leaving the line empty.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        showTimeText();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }

                // Every state change redraws the list so the row of the current track shows its
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and the time text show the same position; without a seek bar
                    // only the text changes.
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; when the service has stopped and a real title is
                // showing, the new text is replaced by an empty string, so text arriving after a
                // stop leaves the line blank.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                         audioService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitleText(text);
            }
            else if ("com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.teldalio.musicradio.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title line; an error without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    /**
     * Task to sync the cache with the playlist
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The parent activity.
         */
        Radio261594 radio;

        //////////////////////////////////////////
        //  AsyncTask methods
        //////////////////////////////////////////

        @Override
        protected Object doInBackground(Object[] objects) {
            // Returns a Boolean that is true if any cache entry changed, which onPostExecute uses
            // to redraw the list; radio must be set before execute because it is dereferenced at
            // once.
            boolean changed = false;
            Playlist playlist = radio.playlist;
            // Nothing can be synced without both the playlist and the cache service, so the result
            // is false.
            if (playlist == null || radio.audioCacheService == null) {
                if (radio.playlist != null) {
                    AudioCacheService audioCacheService = radio.audioCacheService;
                }
                return changed;
            }
            // Connectivity is read once per run, so queued items start downloading only if the
            // device was online at that moment.
            boolean online = NetworkState.isConnected();

            if (radio.audioService != null) {

                // Only when the service plays this very playlist can an item be the one playing.
                // AudioItem.empty() stands in otherwise, so isSameAs never treats an item as
                // playing.
                boolean current = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                AudioItem currentItem = current ? radio.audioService.getCurrentItem() : AudioItem.empty();

                // Rows are visited in order, skipping null items, and a cancel request ends the
                // loop before the next row.
                int size = radio.playlist.size();
                for (int i = 0; i < size; ++i) {
                    if (isCancelled()) break;
                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null) continue;
                    String itemUrl = item.uri;
                    boolean playing = item.isSameAs(currentItem);

                    if (radio.audioCacheService.isItemPresent(itemUrl)) {

                        CacheItem cacheItem =
                                radio.audioCacheService.getItem(itemUrl);

                        // An entry flagged pinned keeps that flag only while
                        // its file is still on disk. In every other case the flag is cleared.
                        if (cacheItem.pinned) {
                            if (!radio.isFileCached(cacheItem.fileName)) {
                                radio.audioCacheService.setItemFlag(itemUrl, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (radio.isFileCached(cacheItem.fileName)) {
                                radio.audioCacheService.setItemFlag(itemUrl, true);
                            }
                            else {
                                radio.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;

                        //
                        // Start queued downloads when online; stop items no longer playing.
                        //
                        if (online && cacheState == CacheItem.CacheState.QUEUED) {
                            // Queued entries start downloading only for downloadable items that
                            // are not live streams.
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                radio.audioCacheService.download(item.uri);
                            }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            // An entry tagged PLAYING or STREAMING becomes STOPPED unless it is
                            // the service's current item on this same playlist.
                            if (!current || !playing) {
                                radio.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    //
                    // Ensure the current item, physically cached or not, is
                    // tagged as playing or paused.
                    //
                    if (current && playing) {
                        // STREAMING or PLAYING follows isStreaming; a service that is neither
                        // playing nor paused leaves the tag unchanged.
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming())
                                radio.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                            else
                                radio.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                            changed = true;
                        }
                        else if (radio.audioService.isPaused()) {
                            radio.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // Applies the same pinned and DOWNLOADED rules as the branch above, without the
                // queued-download and playing-tag steps.
                int size = radio.playlist.size();
                for (int i = 0; i < size; ++i) {
                    if (isCancelled()) break;
                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null) continue;
                    String itemUrl = item.uri;
                    if (radio.audioCacheService.isItemPresent(itemUrl)) {
                        CacheItem cacheItem =
                                radio.audioCacheService.getItem(itemUrl);
                        if (cacheItem.pinned) {
                            // Without a bound audio service only the pinned and DOWNLOADED
                            // rules run. Playing tags are left alone because nothing can confirm
                            // what is playing.
                            if (radio.isFileCached(cacheItem.fileName)) continue;
                            radio.audioCacheService.setItemFlag(itemUrl, false);
                            changed = true;
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (radio.isFileCached(cacheItem.fileName)) {
                                radio.audioCacheService.setItemFlag(itemUrl, true);
                            }
                            else {
                                radio.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result is the Boolean from doInBackground; a cancelled task or missing list
            // skips the redraw.
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to the manager's local broadcasts: a loaded or expanded playlist replaces this
     * screen's list and reaches the service, a failed load triggers an expansion, and an expand
     * error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // sync is computed against the old playlist before it is replaced, so the service
                // is given the new list when it held none or held the list being replaced.
                boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist savedPlaylist =
                        Radio261594_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // Repeat is reset to OFF while shuffle keeps the mode of the list being
                    // replaced.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithService moves the new list's cursor to the track the service is
                    // playing, copies its playback state and hands the list to a bound service
                    // before the rows are shown.
                    syncWithService(playlist);

                    refreshList();
                    // Saved so the next start can load it.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // A paused track on this playlist starts the time blinking again after the
                    // reload.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            }
            else if ("com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist was loaded, it is rebuilt through
                // expandPlaylist, which also shows the refresh indicator.
                expandPlaylist();
            }
            else if ("com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist pendingPlaylist =
                        Radio261594_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshList();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator stops even when the manager returned no playlist.
                stopRefreshProgress();
            }
            else if ("com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nop
            }
            else if ("com.teldalio.musicradio.Radio261594.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must name a PlaylistStatus constant or valueOf throws;
                // ERROR_EXPANDING is the only status that gets a reaction.
                String statusText = intent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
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
     * Always yields the fixed key "radio_event", since "Radio".toLowerCase() is "radio".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    //////////////////////////////////////////
    //  Private methods
    //////////////////////////////////////////

    private void expandPlaylist() {
        // Expansion starts from a builder with only name, modes and owner set, stored in the
        // manager through setCurrentPlaylist; the EXPAND intent carries only resource ids and the
        // file name, and the result returns as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.teldalio.musicradio.Radio261594.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261594_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio261594/radio_playlist_61";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        // Hand over playlist to manager service
        Radio261594_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261594_track_files);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261594_track_titles);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261594_track_descriptions);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261594_track_types);

        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261594_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the result to the same JSON file that
        // loadPlaylist and savePlaylist use.
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The indicator starts at once if the refresh item exists, or is recorded in
        // progressPending for onCreateOptionsMenu.
        startRefreshProgress();
    }

    private void refreshList() {

        // Shows the current playlist by creating the adapter on first use or swapping its playlist
        // later, then scrolls to the saved row and handles a pending autoplay.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                new PlaylistAdapter(this,
                                    this,
                                    this,
                                    playlist,
                                    R.layout.audio_list_row_radio261594);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter audioAdapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (audioAdapter != null)
                audioAdapter.setPlaylist(playlist);
        }

        // The saved row is restored after every playlist change, so a reload lands on the row the
        // user last saw.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean current = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only while the service is stopped, or when it is paused on
                // another playlist, so it does not interrupt this list's own paused track.
                if (audioService.isStopped() || (audioService.isPaused() && !current)) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay request is consumed even when it did not start, so it runs at most
                // once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean current = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !current)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void applyTheme(int textColor) {
        // -1 means take the text color from the toolbar theme's context; if that theme attribute
        // resolves to 0, the previous textColor is kept.
        if (textColor == -1) {
            int action_bar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (action_bar_theme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, action_bar_theme));
            }
        }
        else {
            this.textColor = textColor;
        }

        tintColor = this.textColor;
        // tintColor starts as the text color and becomes the theme's accent color when the toolbar
        // theme resolves.
        int action_bar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (action_bar_theme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, action_bar_theme), this.textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the text
        // color.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.textColor);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.textColor);

        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    // Create an intent and start the service
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261594.PlaylistManager.action.LOAD", null, this, Radio261594_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261594_playlist.json");
        // onCreate passes 0 while restoring track info and one day otherwise; onRestart also
        // passes one day.
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    private void playTrack(int index) {
        // The playlist cursor moves even if the service is not bound, so the row is already
        // current when the service connects later.
        if (playlist != null) playlist.setCurrentIndex(index);

        // The item is read from the adapter, and nothing is sent when the adapter has no item at
        // that index or no service is bound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Only TRACK_INDEX is added; the playlist itself reached the service through
            // setPlaylist just above.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);

            startService(intent);

            // trackTitleView is cleared so updatePlaybackUi refreshes the title text from the
            // service.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected updates the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.teldalio.musicradio.Radio261594.PlaylistManager.action.SAVE", null, this, Radio261594_PlaylistManager.class);
        intent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261594_playlist.json");
        // The playlist reaches the manager through its static current-playlist slot, not as an
        // intent extra.
        Radio261594_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Keeps audioService and serviceBound in step with the binding; on connect it reconciles the
     * two playlists and runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is read from the binder's serviceRef and may be null, which the
            // later checks allow for.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist takes this one; a service already holding
                // the same playlist wins, and its instance replaces this screen's so both share
                // cursor and state.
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

                // A requested row plays only when the service is stopped, or paused on a different
                // playlist, and the request is consumed either way.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the cache service switches to audio_cache.dat and preloads this screen's
            // own cache file.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio261594_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // trackInfoLoader is dropped together with the cache binding.
            trackInfoLoader = null;
        }
    };

    private Playlist.ShuffleMode getShuffleMode() {
        // Priority is this screen's playlist, then the service's mode, then SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    private SharedPreferences getPrefs() {
        // Repeat and shuffle choices go to one preferences file named after AudioActivity,
        // separate from the activity's own preferences used for the list position.
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds "title (album, artist, year)" plus a shareable URI and wraps it in the listening_to
     * string; for title "Song", no album, artist "A" and year "1999" the inner text is "Song (A,
     * 1999)". An item without a title uses its URI, and a null item fills the string with an empty
     * title.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {

                title = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {

                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The URI is appended only when the item says it is shareable, separated from the
                // title by one space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    private void restoreListPosition() {
        // Reads the row saved by saveListPosition from this activity's own preferences, defaulting
        // to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) return;
        // NO_POSITION, meaning no row is fully visible, is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // The playback state name and the current index are stored alongside the row.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Records the action and row, makes sure WRITE_EXTERNAL_STORAGE is granted, then calls
     * setRingtone with the RingtoneManager type for action 1, 2 or 3. When permission is missing
     * it returns early and onRequestPermissionsResult finishes the job, using the action code as
     * the request code.
     */
    private void setAsSound(int actionCode, int position) {

        pendingType = actionCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, a confirm dialog explains first; OK requests the
            // permission, while Cancel or dismissal drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener selectedListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio261594.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelledListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        selectedListener,
                        cancelledListener);
                return;
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionCode);
                return;
            }
        }
        /*
        * Permission granted, proceed with original request.
        */
        switch (actionCode) {
            case 1:
                setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
        }

        // The pending fields are reset only on this path; the early returns leave them set for the
        // permission result.
        pendingType = -1;
        pendingPosition = -1;
    }

    private boolean canWriteSettings() {
        boolean canWrite;

        // Before Android M the WRITE_SETTINGS permission is granted at install, so no runtime
        // check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Asks through a confirm dialog before opening the system's manage-write-settings screen for
     * this package; the answer returns in onActivityResult with request code 50.
     */
    private void requestWriteSettings(int actionCode, int position) {

        pendingType = actionCode;
        pendingPosition = position;

        DialogInterface.OnClickListener selectedListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.teldalio.musicradio"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            // Cancel or back clears the pending action so onActivityResult has
                            // nothing to resume.
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelledListener =
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                selectedListener,
                cancelledListener);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The mode is applied to the service and this playlist, then stored by name under
            // REPEAT_MODE; a null or empty message shows no toast.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) playlist.shuffleMode = shuffleMode;
        // The service's playlist object is updated too, since it can be a different instance from
        // this screen's.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if (editor != null) {
            // The mode name is stored under PLAYLIST_MODE in the same preferences file as the
            // repeat mode.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRingtone(int position, int type) {

        // Checks run in order (storage mounted, playlist present, valid row, not a live stream,
        // telephony for ringtones), and the first failing check shows a toast and returns.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = playlist.isValidIndex(position) ?
                playlist.getItem(position) : null;

        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist folder and the type go to SetRingtoneService, whose outcome
        // arrives as a local broadcast for SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types have labels; any other type throws
        // IllegalArgumentException.
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTimeText(String timeText) {
        // The time view is looked up once and cached until onStop or later code changes it.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitleText(String text) {

        // statusText is stored even when the view is missing, so onSaveInstanceState keeps the
        // text and onCreate restores it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showConfirmDialog(String message,
             DialogInterface.OnClickListener selectedListener,
             DialogInterface.OnCancelListener cancelledListener) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        // OK and Cancel share one listener, which tells them apart by the which argument; back or
        // an outside touch goes to the cancel listener.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, selectedListener)
                .setNegativeButton(android.R.string.cancel, selectedListener)
                .setOnCancelListener(cancelledListener)
                .create()
                .show();
    }

    private void showTimeText() {
        // Stops the blink and forces the time visible, so a blink in progress cannot leave the
        // text hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamStatus status) {

        //
        // Clear the task reference.
        //
        infoTask = null;
        //
        // Clear the pending request.
        //
        pendingItem = null;

        // May be called from a task listener, so the fields are cleared directly while dialog work
        // is posted to the UI handler: the progress dialog is removed, fields filled, scroll reset
        // and dialog 2 shown.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 first means a later info request builds a fresh progress
                    // dialog.
                    removeDialog(3);
                    updateTrackInfo(item, status);
                    // A new result always opens scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void startRefreshProgress() {
        boolean done;
        // Expanding the refresh item's action view serves as the progress indicator; with no item
        // yet, progressPending records the request so onCreateOptionsMenu can start it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            done = false;
        }
        else {
            done = true;
        }
        progressPending = done;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            // progressPending is cleared in every case so a later menu rebuild does not restart
            // the indicator.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Aligns a newly loaded playlist with what the service holds before handing it over; nothing
     * is adjusted when the service has no playlist, but the new list is still given to a bound
     * service.
     */
    private void syncWithService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's list differs from this screen's but is the same list as the
                // loaded one, the loaded cursor follows the service: its index is reused when it
                // still holds the playing item, otherwise the item is searched by identity, then
                // by URI.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the loaded list leaves its cursor unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                //
                // Always attempt to copy playbackState whether setCurrent wins or not.
                //
                loadedPlaylist.playbackState = audioService.getState();
            }

            //
            // Give the audio service the new playlist.
            //
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Radio
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private int stationId = -1;
    private static boolean enabled = true;

    private int toolbarColor;

    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBound is set on connect and cleared on disconnect or in onStop; serviceBinding marks
     * a bind that has been requested but not yet finished.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist shown in the list; loads, expansions and the service connection may replace it,
     * so code reads the field each time instead of keeping copies.
     */
    private Playlist playlist;

    /**
     * The playlist can be expanded and refreshed.
     */
    private boolean playlistExpandable;

    /**
     * Play the first track once the service is available.
     */
    private boolean autoPlayPending;

    /**
     * Set while the activity is retained across a configuration change.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the refresh action is in the menu; null otherwise, which makes
     * startRefreshProgress defer through progressPending.
     */
    private MenuItem refreshItem;

    /**
     * If not null, use this to write the progress to a seek bar.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView trackTitleView;

    /**
     * Each tick flips the time text between visible and invisible, and the flag changes only while
     * the view exists.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int desired = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(desired);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Play button
     */
    private ImageButton playButton;

    /**
     * Pause button
     */
    private ImageButton pauseButton;

    /**
     * Stop button
     */
    private ImageButton stopButton;

    /**
     * Start refresh progress once the refresh action is ready.
     */
    private boolean progressPending;

    /**
     * Show refresh action
     */
    private boolean refreshNeeded;

    /**
     * The track info dialog is showing.
     */
    boolean showingTrackInfo;

    /**
     * These flags decide which context-menu entries onCreateContextMenu adds: ringtone,
     * notification and alarm are off, share is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Content view of the track info dialog.
     */
    private View trackInfoView;

    private boolean blinkVisible = false;

    /**
     * The track to be played automatically, or -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Scroll position of the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * Track info dialog title.
     */
    String trackTitle;

    /**
     * Track info dialog album.
     */
    String trackAlbum;

    /**
     * Track info dialog artist.
     */
    String trackArtist;

    /**
     * Track info dialog year.
     */
    String trackYear;

    /**
     * Track info dialog stream status.
     */
    String trackShoutcast;

    /**
     * Track info dialog description.
     */
    String trackDescription;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * pendingItem is the row whose track info is being fetched and infoTask the running fetch;
     * both are cleared by showTrackInfo, by the progress dialog's cancel and by onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;

    /**
     * Stream URL for which the status is not fetched again.
     */
    volatile String lastBadHtml;


    private TrackInfoLoader trackInfoLoader;

    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    private Toast toast = null;

    /**
     * -1 means no pending sound action; setAsSound and requestWriteSettings set these, and they
     * are cleared once the action runs or is refused.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    private LocalBroadcastManager localBroadcastManager;

    private int rotation = -1;

    private CacheSyncTask cacheSyncTask;

    private static ParentChecker parentChecker = new ParentChecker();

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reads the position from the service once a second while it plays, showing 0:00 when the
     * position is -1; it reschedules itself through the seek bar if one exists or the time view
     * otherwise, and stops once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only or missing storage counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasTelephony() {
        boolean has;
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than NONE does.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            has = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            has = true;
        }
        return has;
    }

    private boolean isNewHtml(String url) {
        // False for a null URL or for the URL stored in lastBadHtml, which makes onPrepareDialog
        // skip the stream status query.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isFileCached(String fileName) {
        // A file counts as cached only if the cache service is bound, the name is non-empty and
        // the file at its item path exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void resetProgress() {
        // The seek bar is looked up lazily here, so it is only set after the first Stopped state.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused so rapid mode changes replace the text instead of queuing
            // toasts.
            if (toast == null) toast =
                    Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause replaces play only while the service plays this screen's playlist; playback of
        // another playlist still shows play here.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this playlist; the title is fetched only when its
        // view is not cached, and progressUpdater starts after one second while playing.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Fills the dialog fields. Unknown status shows just the item title. A known status adds the
     * stream title under a blank line and builds the status lines. Artist, album and year are
     * the item's tags.
     */
    private void updateTrackInfo(AudioItem item, StreamStatus streamStatus) {

        String metaString = "";

        // An unknown status, either null or the empty status object, shows only the item title and
        // leaves the status block empty.
        if (streamStatus == null || streamStatus == StreamStatus.empty()) {
            trackTitle = item.title;
        }
        else {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = streamStatus.getSongTitle();
            // For item title "Station" and song title "Tune", trackTitle becomes "Station", two
            // line separators, then "Tune"; an empty song title leaves just "Station".
            if (trackTitle.length() > 0)
                trackTitle = item.title + lineSeparator + lineSeparator + streamStatus.getSongTitle();
            else
                trackTitle = item.title;
            // The status block lists online state, current and unique listeners, peak listeners,
            // max listeners and bitrate, one per line, and ends up in trackShoutcast.
            metaString +=
                    getString(streamStatus.online != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, streamStatus.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, streamStatus.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, streamStatus.bitrate);
        }
        // Artist, album, year and description always come from the item, so a stream status never
        // overrides them.
        trackArtist = item.artist;
        trackAlbum = item.album;
        trackYear = item.year;

        trackShoutcast = metaString;

        trackDescription = item.description;
    }

}
