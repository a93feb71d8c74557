/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it action intents. The playlist is either built at once from four
 * parallel resource arrays or, when expandable, loaded, expanded and saved by
 * Radio261562_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * handles by swapping in the manager's cached playlist and syncing it to the service. Playback
 * changes arrive through AudioServiceReceiver and update the title, time text, seek bar,
 * play/pause buttons and a blinking time display. Context-menu actions show track info through
 * dialog 3 (progress while a background task fetches) and dialog 2 (result), set ringtones after a
 * storage and write-settings permission flow, share, and manage cache downloads. The service
 * binding and all receivers are set up in onStart and released in onStop, and UI state survives
 * recreation through onSaveInstanceState and the matching reads in onCreate.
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

public class Radio261562 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio261562_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() { return sMenuHelper.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-cases the activity type, so the result is always "radio_event"; the callers in this
     * class discard it.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Background pass that reconciles each playlist item's cache-service record with the files on
     * disk and with the audio service's playback, returning Boolean.TRUE when any record changed
     * so onPostExecute redraws the list. The activity field must be assigned before execute(),
     * because doInBackground dereferences it on the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity whose playlist, services and file check the background pass reads; it is
         * never set inside the task itself.
         */
        Radio261562 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfVoid)
        {
            Playlist localPlaylist = activity.playlist;
            boolean bool = false;
            // Both the playlist and the cache service are needed for any reconciliation; without
            // either, the pass changes nothing and returns false.
            if (localPlaylist != null && activity.audioCacheService != null)
            {
                // Connectivity is sampled once per pass, so every queued item in this pass is
                // judged against the same snapshot.
                boolean online = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    // isPlayingThis is true when the service holds this playlist; only then is the
                    // service's current item used for the per-item playing check, otherwise
                    // AudioItem.empty() is what each item is compared against.
                    boolean isPlayingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem localAudioItem = isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = activity.playlist.size();
                    // The loop checks isCancelled() before each item, so cancel(true) from onStop
                    // ends the pass after the current item rather than after the whole list.
                    for (int j = 0; (j < i) && (!isCancelled()); j++)
                    {
                        AudioItem localAudioItem2 = activity.playlist.getItem(j);
                        if (localAudioItem2 != null)
                        {
                            String str = localAudioItem2.uri;
                            boolean isItemPlaying = localAudioItem2.isSameAs(localAudioItem);
                            if (activity.audioCacheService.isItemPresent(str))
                            {
                                CacheItem localCacheItem = activity.audioCacheService.getItem(str);
                                // A pinned entry stays pinned only with its file
                                // still on disk. Otherwise the pin is cleared and the list is
                                // marked for redraw.
                                if (localCacheItem.pinned)
                                {
                                    if (!activity.isCachedFileExists(localCacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(str, false);
                                        bool = true;
                                    }
                                }
                                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An unpinned entry marked DOWNLOADED gets pinned when its
                                    // file exists and drops back to NONE when the file is gone;
                                    // both outcomes change what the row shows, so the redraw flag
                                    // is set either way.
                                    if (activity.isCachedFileExists(localCacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(str, true);
                                    else
                                        activity.audioCacheService.setItemState(str, CacheItem.CacheState.NONE);
                                    bool = true;
                                }
                                CacheItem.CacheState localCacheState = localCacheItem.state;
                                // A QUEUED entry starts its download only while online, and only
                                // when the item is downloadable and not a live stream; offline, it
                                // stays QUEUED for a later pass.
                                if (online && localCacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if ((localAudioItem2.isDownloadable()) && (!localAudioItem2.type.isLiveStream()))
                                        activity.audioCacheService.download(localAudioItem2.uri);
                                }
                                else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!isPlayingThis) || (!isItemPlaying)))
                                {
                                    // An entry still marked PLAYING or STREAMING is reset to
                                    // STOPPED unless the service is on this playlist and this item
                                    // is the service's current one.
                                    activity.audioCacheService.setItemState(str, CacheItem.CacheState.STOPPED);
                                    bool = true;
                                }
                            }
                            // For the service's current item the entry mirrors the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // player leaves the entry as the steps above set it.
                            if ((isPlayingThis) && (isItemPlaying))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(str, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(str, CacheItem.CacheState.PLAYING);
                                    bool = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(str, CacheItem.CacheState.PAUSED);
                                    bool = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the pin and file checks run; playback
                    // states are left alone, since there is no player to mirror.
                    int k = activity.playlist.size();
                    for (int m = 0; (m < k) && (!isCancelled()); m++)
                    {
                        AudioItem localAudioItem1 = activity.playlist.getItem(m);
                        if (localAudioItem1 != null)
                        {
                            String str = localAudioItem1.uri;
                            if (activity.audioCacheService.isItemPresent(str))
                            {
                                CacheItem localCacheItem = activity.audioCacheService.getItem(str);
                                if (localCacheItem.pinned)
                                {
                                    // A pinned entry whose file is present needs no
                                    // change, so it skips the redraw flag.
                                    if (activity.isCachedFileExists(localCacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(str, false);
                                }
                                else
                                {
                                    // Unpinned entries that are not DOWNLOADED need no file check
                                    // and skip the redraw flag.
                                    if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (activity.isCachedFileExists(localCacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(str, true);
                                    else
                                        activity.audioCacheService.setItemState(str, CacheItem.CacheState.NONE);
                                }
                                bool = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService localAudioCacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(bool);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object paramObject)
        {
            // Redraws the whole list with notifyDataSetChanged, but only when the pass was not
            // cancelled and reported at least one change.
            boolean bool = ((Boolean)paramObject).booleanValue();
            if ((!isCancelled()) && (bool) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
            }
        }
    }

    private Playlist playlist;
    private static boolean enabled = true;
    /**
     * Shared helper that isParentReachable asks whether the "material" parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ParentChecker sMenuHelper  = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 means no station chosen; onCreate replaces it with the default id, and the share actions
     * fall back to this station's name when they have no other text.
     */
    int listeningStationId = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Local broadcasts deliver playback, ringtone and playlist-manager events; the same
        // manager instance registers and unregisters the receivers in onStart and onStop.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio261562_activity_title);
        // Swaps the stub for the radio_controls layout; an inflated id of -1 (View.NO_ID) keeps
        // whatever id the inflated root has in its layout.
        ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (localViewStub != null) {
            localViewStub.setLayoutResource(R.layout.radio_controls);
            localViewStub.setInflatedId(-1);
            if (localViewStub.inflate() == null)
                localViewStub.setVisibility(View.GONE);
        }
        // Each control is looked up only if not cached, and the activity is its click listener, so
        // onClick dispatches by view id.
        if (this.playButton == null)
            this.playButton = ((ImageButton)findViewById(R.id.play));
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        if(this.stopButton == null)
            this.stopButton = ((ImageButton)findViewById(R.id.stop));
        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);
        // The recycler is used without a null check, so the content layout must contain
        // R.id.recycler.
        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.listeningStationId == -1)
            this.listeningStationId = StationNames.getDefaultId(this);
        boolean restoringTrackInfo;
        // Reads back the keys written by onSaveInstanceState, including the "LastBad7Html" key
        // spelled exactly as it is saved there.
        if (paramBundle != null) {
            restoringTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = paramBundle.getString("LastBad7Html");
            // A saved pending item means a track-info fetch was in progress, so the restore is
            // treated as restoring track info even if the dialog was not yet showing.
            this.pendingTrackItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
            if (this.pendingTrackItem != null)
                restoringTrackInfo = true;
            this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
            this.trackInfoYear = paramBundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
            statusText = paramBundle.getString("StatusText");
            // Restored status text goes straight into the title view, so the title is correct
            // before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent localIntent = getIntent();
        if (localIntent != null) {
            // -1 means no auto-play request; a non-negative index is consumed either when the
            // service connects or when the playlist view is refreshed.
            this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading, no second load is started; the pending result will
        // arrive through PlaylistManagerReceiver.
        if (!Radio261562_PlaylistManager.isLoading(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261562_track_types, R.array.Radio261562_track_files);
            if (this.playlistExpandable)
            {
                // An expandable playlist needs the refresh action in the menu, and the playlist
                // itself arrives asynchronously through a LOADED or NOT_LOADED broadcast.
                this.needRefreshAction = true;
                // A saved playlist is reused for a day unless track info is being restored
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // The fixed playlist is built at once from the four parallel resource arrays; in a
                // new instance both playlist and audioService are still null here, so
                // getPlaylistMode yields SEQUENTIAL.
                Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
                localPlaylistBuilder.name = "Radio261562/radio_playlist_30";
                Playlist.PlaylistBuilder localPlaylistBuilder2 = localPlaylistBuilder.addTracks(this, R.array.Radio261562_track_files, R.array.Radio261562_track_titles, R.array.Radio261562_track_descriptions, R.array.Radio261562_track_types);
                localPlaylistBuilder2.source = Playlist.PlaylistSource.AUTOMATIC;
                localPlaylistBuilder2.shuffleMode = getPlaylistMode();
                localPlaylistBuilder2.repeatMode = Playlist.RepeatMode.OFF;
                localPlaylistBuilder2.ownerClassName = getClass().getName();
                this.playlist = localPlaylistBuilder2.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (paramBundle == null)
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio261562_track_types, R.array.Radio261562_track_files);
            // A running expansion gets its progress shown again, or deferred until the menu
            // exists.
            if (Radio261562_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume
        // on this screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (localDisplay != null)
            this.lastRotation = localDisplay.getRotation();
        // -1 asks applyToolbarColor to take the text colour from the toolbar theme instead of from
        // a palette swatch.
        applyToolbarColor(-1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the tone group that startSetTone passed to requestPermissions;
        // groups 1 and 2 keep their number as tone type, while group 3 becomes type 4 (alarm), the
        // values getToneTypeName accepts. A result of 0 is PackageManager.PERMISSION_GRANTED.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setToneFromItem(this.pendingPermissionTone, 1);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setToneFromItem(this.pendingPermissionTone, 2);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0))
                    setToneFromItem(this.pendingPermissionTone, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, granted or not, so a later
        // permission result cannot replay an old tone choice.
        this.pendingPermissionGroup = -1;
        this.pendingPermissionTone = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the system write-settings screen; the result
        // code is ignored and the permission is checked again instead, since the user may return
        // without changing it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingPermissionGroup != -1) && (this.pendingPermissionTone != -1))
                    startSetTone(this.pendingPermissionGroup, this.pendingPermissionTone);
            } else {
                this.pendingPermissionGroup = -1;
                this.pendingPermissionTone = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the stopped state, the manager's stored status decides the refresh:
        // EXPANDED re-runs the expansion, SAVED reloads with a one-day max age, and any other
        // status changes nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus localPlaylistStatus = Radio261562_PlaylistManager.readStatus(this);
            if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (localPlaylistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position and the playlist's playback state are written on every pause,
        // so restoreListPosition has fresh data on the next refresh.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track-info fetch and drops its item, then clears the service
        // reference before the activity goes away.
        if (this.pendingTrackTask != null) {
            this.pendingTrackTask.cancel(true);
            this.pendingTrackTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework retains a non-configuration instance; onPause clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only when present, and onCreate treats its presence as a fetch
        // that was in progress.
        if (this.pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is kept in the bundle.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View localView = this.trackInfoView.findViewById(R.id.scrollview);
            if (localView != null) {
                this.trackInfoScrollY = localView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on every start, so a changed preference takes effect
        // without recreating the activity.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bindService while the first is still pending; flag 1
        // is Context.BIND_AUTO_CREATE, which creates the service if needed.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent localIntent = new Intent("com.teldalio.musicradio.audio.action.START", null, this, AudioService.class);
            localIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
            bindService(localIntent, this.audioServiceConnection, 1);
        }
        // Each receiver is registered only while its field is null, and onStop nulls the fields,
        // so repeated start/stop cycles never register a receiver twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.teldalio.musicradio.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("com.teldalio.musicradio.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("com.teldalio.musicradio.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("com.teldalio.musicradio.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET");
            localIntentFilter.addAction("com.teldalio.musicradio.SetRingtoneService.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntentFilter.addAction("com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntentFilter.addAction("com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntentFilter.addAction("com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntentFilter.addAction("com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, localIntentFilter);
        }
        // Refreshes the controls from the service reference that may remain from an earlier
        // binding; after a fresh bind, onServiceConnected refreshes them again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving one.
        if (this.playlistExpandable && !Radio261562_PlaylistManager.isSaving(this))
            savePlaylist();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding happens only after a connection was reported; both flags reset so the next
        // onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again; with seekBar null, progressUpdater
        // and the position handler update only the time text.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch colour was found, so the controls bar keeps its background and only
        // the text colour is applied.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (localLinearLayout != null)
                localLinearLayout.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog localObject;
        // Dialog 2 shows the fetched track info and dialog 3 is the indeterminate progress shown
        // while fetching; other ids go to the superclass.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                localObject = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        // Closing the dialog either way clears showingTrackInfo, so it is not
                        // reopened after recreation.
                        Radio261562.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramDialogInterface) {
                        Radio261562.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog localProgressDialog = new ProgressDialog(this);
                localObject = localProgressDialog;
                localProgressDialog.setMessage(getString(R.string.getting_track_info));
                localProgressDialog.setIndeterminate(true);
                localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramDialogInterface) {
                        // Cancelling the progress dialog cancels the fetch, drops the item and
                        // removes dialog 3 so it is rebuilt fresh next time.
                        if (Radio261562.this.pendingTrackTask != null) {
                            Radio261562.this.pendingTrackTask.cancel(true);
                            Radio261562.this.pendingTrackTask = null;
                            Radio261562.this.pendingTrackItem = null;
                            Radio261562.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                localObject = super.onCreateDialog(id);
                break;
        }
        return localObject;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are filled only while showingTrackInfo is set; an empty or null title falls
            // back to track_has_no_title.
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView localTextView1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (localTextView1 != null)
                    localTextView1.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                Object localObject1 = this.trackInfoView.findViewById(R.id.artist_heading);
                Object localObject2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider line and text only when its text is non-empty; otherwise all
                // three are GONE so no empty heading remains.
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (localObject1 != null)
                        ((View)localObject1).setVisibility(View.VISIBLE);
                    if (localObject2 != null)
                        ((View)localObject2).setVisibility(View.VISIBLE);
                    if (localTextView2 != null) {
                        localTextView2.setText(this.trackInfoArtist);
                        localTextView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localObject1 != null)
                        ((View)localObject1).setVisibility(View.GONE);
                    if (localObject2 != null)
                        ((View)localObject2).setVisibility(View.GONE);
                    if (localTextView2 != null)
                        localTextView2.setVisibility(View.GONE);
                }
                Object localObject3 = this.trackInfoView.findViewById(R.id.album_heading);
                Object localObject4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView localTextView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (localObject3 != null)
                        ((View)localObject3).setVisibility(View.VISIBLE);
                    if (localObject4 != null)
                        ((View)localObject4).setVisibility(View.VISIBLE);
                    if (localTextView3 != null) {
                        localTextView3.setText(this.trackInfoAlbum);
                        localTextView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localObject3 != null)
                        ((View)localObject3).setVisibility(View.GONE);
                    if (localObject4 != null)
                        ((View)localObject4).setVisibility(View.GONE);
                    if (localTextView3 != null)
                        localTextView3.setVisibility(View.GONE);
                }
                Object localObject5 = this.trackInfoView.findViewById(R.id.year_heading);
                Object localObject6 = this.trackInfoView.findViewById(R.id.year_line);
                TextView localTextView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (localObject5 != null)
                        ((View)localObject5).setVisibility(View.VISIBLE);
                    if (localObject6 != null)
                        ((View)localObject6).setVisibility(View.VISIBLE);
                    if (localTextView4 != null) {
                        localTextView4.setText(this.trackInfoYear);
                        localTextView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localObject5 != null)
                        ((View)localObject5).setVisibility(View.GONE);
                    if (localObject6 != null)
                        ((View)localObject6).setVisibility(View.GONE);
                    if (localTextView4 != null)
                        localTextView4.setVisibility(View.GONE);
                }
                View localView1 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View localView2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView localTextView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (localView1 != null)
                        localView1.setVisibility(View.VISIBLE);
                    if (localView2 != null)
                        localView2.setVisibility(View.VISIBLE);
                    if (localTextView5 != null) {
                        localTextView5.setText(this.trackInfoShoutcast);
                        localTextView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (localView1 != null)
                        localView1.setVisibility(View.GONE);
                    if (localView2 != null)
                        localView2.setVisibility(View.GONE);
                    if (localTextView5 != null)
                        localTextView5.setVisibility(View.GONE);
                }
                View localView3 = this.trackInfoView.findViewById(R.id.description_heading);
                View localView4 = this.trackInfoView.findViewById(R.id.description_line);
                TextView localTextView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (localView3 != null)
                        localView3.setVisibility(View.VISIBLE);
                    if (localView4 != null)
                        localView4.setVisibility(View.VISIBLE);
                    if (localTextView6 != null) {
                        localTextView6.setText(this.trackInfoDescription);
                        localTextView6.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so it runs after layout, when the scroll
                        // view has content to scroll through.
                        final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (localScrollView != null)
                            localScrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    localScrollView.scrollTo(0, Radio261562.this.trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (localView3 != null)
                        localView3.setVisibility(View.GONE);
                    if (localView4 != null)
                        localView4.setVisibility(View.GONE);
                    if (localTextView6 != null)
                        localTextView6.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem localObject8 = this.pendingTrackItem;
            // Without a pending item there is nothing to fetch, so dialog 3 is removed and then
            // dialog 2, each in its own posted runnable rather than during preparation.
            if (localObject8 == null) {
                if (uiHandler != null) {
                    Runnable localObject7 = new Runnable() {
                        @Override
                        public final void run() {
                            Radio261562.this.removeDialog(3);
                            if (Radio261562.this.uiHandler != null)
                                Radio261562.this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio261562.this.removeDialog(2);
                                    }
                                });
                        }
                    };
                    uiHandler.post(localObject7);
                }
            } else {
                if (localObject8.type.isLiveStream()) {
                    // Live streams get a status query only when their URI differs from
                    // lastBadHtml; otherwise the dialog opens at once with StreamStatus.empty(),
                    // which makes applyTrackInfo leave the status block empty.
                    if (isNewBadHtml(localObject8.uri)) {
                        this.pendingTrackItem = localObject8;
                        StreamInfoTask2.Listener localObject9 = new StreamInfoTask2.Listener() {
                            @Override
                            public final void onStreamStatus(StreamStatus paramAnonymousStreamStatus) {
                                Radio261562.this.showTrackInfo(localObject8, paramAnonymousStreamStatus);
                            }
                        };
                        StreamInfoTask2 localObject10 = new StreamInfoTask2(localObject9);
                        this.pendingTrackTask = localObject10;
                        localObject10.execute(new String[] { localObject8.uri });
                    } else {
                        showTrackInfo(localObject8, StreamStatus.empty());
                    }
                } else {
                    // Non-stream items are read for tags; the listener's copy keeps the playlist
                    // item's description and falls back to its title when the tags have none.
                    this.pendingTrackItem = localObject8;
                    TrackInfoTask.Listener localObject11 = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(String title, String album, String artist, String year) {
                            // A copy carries the tags, so the playlist item keeps its own title.
                            AudioItem tags = new AudioItem();
                            tags.title = title != null && title.length() > 0 ? title : localObject8.title;
                            tags.album = album;
                            tags.artist = artist;
                            tags.year = year;
                            tags.description = localObject8.description;
                            Radio261562.this.showTrackInfo(tags, null);
                        }
                    };
                    // Assets are opened from the APK, with the playlist folder prefixed when it is
                    // non-empty; folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (localObject8.isAsset()) {
                        AssetInfoTask localObject12 = new AssetInfoTask(localObject11);
                        this.pendingTrackTask = localObject12;
                        try {
                            String localObject13 = localObject8.uri;
                            String localObject14 = (this.playlist != null) ? this.playlist.folder : null;
                            if ((localObject14 != null) && (!"".equals(localObject14)))
                                localObject13 = localObject14 + "/" + localObject13;
                            localObject12.execute(new AssetFileDescriptor[] { getAssets().openFd(localObject13) });
                        } catch (IOException localObject15) {
                            localObject15.printStackTrace();
                            this.pendingTrackTask = null;
                            this.pendingTrackItem = null;
                            if (this.uiHandler != null)
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio261562.this.trackInfoTitle = localObject8.title;
                                        Radio261562.this.trackInfoDescription = localObject8.description;
                                        Radio261562.this.trackInfoArtist = "";
                                        Radio261562.this.trackInfoAlbum = "";
                                        Radio261562.this.trackInfoYear = "";
                                        Radio261562.this.trackInfoShoutcast = "";
                                        Radio261562.this.trackInfoScrollY = 0;
                                        Radio261562.this.showingTrackInfo = true;
                                        Radio261562.this.showDialog(2);
                                        Radio261562.this.removeDialog(3);
                                    }
                                });
                        }
                    } else {
                        // Any other item is read from its URI on a background task whose listener
                        // ends in showTrackInfo.
                        StreamInfoTask localObject12 = new StreamInfoTask(localObject11);
                        this.pendingTrackTask = localObject12;
                        localObject12.execute(new String[] { localObject8.uri });
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater localMenuInflater = getMenuInflater();
        localMenuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) with the share
        // icon; when sharing is hidden the item is removed.
        if (this.shareActionVisible) {
            MenuItem localMenuItem = menu.findItem(R.id.share);
            if (localMenuItem != null) {
                localMenuItem.setShowAsAction(2);
                if (localMenuItem != null) {
                    localMenuItem.setShowAsAction(2);
                    localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and its reference lets
        // showRefreshAction expand it; a progress request made before the menu existed is replayed
        // here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                showRefreshAction();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(localMenuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        switch(item.getItemId()) {
            // Jumping to the current track only shows a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the list, so
                // refreshPlaylistView can restore it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                b = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items return false when there is no playlist, so the superclass also gets
                // a chance to handle them.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            case R.id.share: {
                String str1 = "";
                // With a track in the service, the text is listening_to with the now-playing text
                // (skipped when it equals no_track) plus the shareable URI after a space;
                // otherwise the playlist's current item is described. Empty text falls back to the
                // station name.
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String localObject5 = this.audioService.getNowPlayingText();
                    if ((localObject5 != null) && (localObject5.length() > 0) && (!localObject5.equals(getString(R.string.no_track))))
                        str1 = getString(R.string.listening_to, localObject5);
                    AudioItem localAudioItem3 = this.audioService.getCurrentItem();
                    if ((localAudioItem3 != null) && (localAudioItem3.hasShareableUri()))
                    {
                        if (str1.length() > 0)
                            str1 = str1 + " ";
                        str1 = str1 + localAudioItem3.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    str1 = describeItem(this.playlist.getCurrentItem());
                }
                String localObject = str1.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, this.listeningStationId)) : str1;
                Intent localIntent = new Intent("android.intent.action.SEND");
                localIntent.setType("text/plain");
                localIntent.putExtra("android.intent.extra.TEXT", localObject);
                startActivity(localIntent);
                b = true;
                break;
            }
            // Shuffle items apply the mode but leave b false, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            case R.id.stop:
                // Stop is sent as the service's stop action through startService, not as a direct
                // call.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                b = true;
                break;
            default:
                b = false;
                break;
        }
        return b || super.onOptionsItemSelected(item);
    }

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be on screen; saved and restored so the dialog survives
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; a non-null value marks a fetch in progress, both here
     * and in the saved state.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;
    /**
     * URI compared by isNewBadHtml to decide whether a live stream's status is queried again;
     * restored from the saved state.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Group and tone index of a set-tone request waiting for a permission; -1 means no request is
     * pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionTone = -1;
    private TrackInfoLoader trackInfoDialogTask;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private String describeItem(AudioItem paramAudioItem)
    {
        // Builds "listening to" text: the title with the non-empty artist, album and year in
        // parentheses, then the URI when shareable. Title "T", artist "A", year "Y" and shareable
        // URI U give "T (A, Y) U"; an empty title uses only the URI.
        String str1 = "";
        if (paramAudioItem != null)
        {
            String str2 = paramAudioItem.title;
            if ((str2 != null) && (str2.length() > 0))
            {
                String str3 = paramAudioItem.artist;
                String str4 = paramAudioItem.album;
                String str5 = paramAudioItem.year;
                boolean bool1 = (str3 != null) && (str3.length() > 0);
                boolean bool2 = (str4 != null) && (str4.length() > 0);
                boolean bool3 = (str5 != null) && (str5.length() > 0);
                if (bool1 || bool2 || bool3)
                {
                    // Title followed by "(artist, album, year)" for the parts that are present
                    String str6 = str2 + " (";
                    if (bool1)
                    {
                        str6 = str6 + str3;
                        if (bool2)
                            str6 = str6 + ", " + str4;
                        if (bool3)
                            str6 = str6 + ", " + str5;
                    }
                    else if (!bool2)
                    {
                        // With no artist and no album only the year goes in the parentheses, as in
                        // "T (Y)".
                        if (bool3)
                            str6 = str6 + str5;
                    }
                    else
                    {
                        // With no artist the album comes first, followed by the year after a comma
                        // when present.
                        str6 = str6 + str4;
                        if (bool3)
                            str6 = str6 + ", " + str5;
                    }
                    str2 = str6 + ")";
                }
                // The URI is appended after a space only when the item reports a shareable URI.
                str1 = paramAudioItem.hasShareableUri() ? (str2.length() > 0 ? str2 + " " : str2) + paramAudioItem.uri : str2;
            }
            else
            {
                String str7 = paramAudioItem.uri;
                if ((str7 != null) && (str7.length() > 0))
                    str1 = paramAudioItem.uri;
            }
        }
        return getString(R.string.listening_to, str1);
    }

    @Override
    public void onClick(View paramView) {
        // Play first hands this playlist to the service, then sends the play action with the
        // playlist's current index, or 0 without a playlist.
        if ((paramView != null) && (paramView.getId() == R.id.play)) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                localIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                localIntent.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                startService(localIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if ((paramView != null) && (paramView.getId() == R.id.pause)) {
            if (this.audioService != null) {
                Intent localObject3 = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(localObject3);
            }
        }
        else if ((paramView != null) && (paramView.getId() == R.id.stop)) {
            if (this.audioService != null) {
                Intent localObject3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(localObject3);
            }
        } else if ((paramView != null) && (paramView.getId() == R.id.prev)) {
            // When the service is on this playlist, previous and next go to the service; otherwise
            // only the local cursor moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent localObject3 = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                startService(localObject3);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter localAdapter2 = this.recyclerView.getAdapter();
                if (localAdapter2 != null)
                    localAdapter2.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if ((paramView != null) && (paramView.getId() == R.id.next)) {
            if (isPlayingThisPlaylist()) {
                Intent localObject3 = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(localObject3);
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter localAdapter1 = this.recyclerView.getAdapter();
                if (localAdapter1 != null)
                    localAdapter1.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if ((paramView != null) && (paramView.getId() == R.id.indicator_shuffle) )
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a
            // toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if ((paramView != null) && (paramView.getId() == R.id.indicator_repeat)) {
            // The current repeat mode is the playlist's, or OFF without a playlist
            Playlist.RepeatMode localRepeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch(localRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void startSetTone(int paramInt1, int paramInt2) {
        // The request is stored first so the permission callbacks can resume it after the user
        // answers.
        this.pendingPermissionGroup = paramInt1;
        this.pendingPermissionTone = paramInt2;
        // Tones need WRITE_EXTERNAL_STORAGE; if a rationale is due, a dialog explains it first,
        // and its positive button (-1) requests the permission while negative (-2), any other
        // button or cancel drops the request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        switch(paramInt) {
                            case -2:
                                Radio261562.this.pendingPermissionGroup = -1;
                                Radio261562.this.pendingPermissionTone = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio261562.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio261562.this.pendingPermissionGroup);
                                return;
                            default:
                                Radio261562.this.pendingPermissionGroup = -1;
                                Radio261562.this.pendingPermissionTone = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramDialogInterface) {
                        Radio261562.this.pendingPermissionGroup = -1;
                        Radio261562.this.pendingPermissionTone = -1;
                    }
                });
                return;
            }
            // The group doubles as request code, so onRequestPermissionsResult knows which tone
            // type to set.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
            return;
        }
        // With the permission already held the tone is set at once, using the same group-to-type
        // mapping as onRequestPermissionsResult.
        switch (paramInt1)
        {
            case 1:
                setToneFromItem(paramInt2, 1);
                break;
            case 2:
                setToneFromItem(paramInt2, 2);
                break;
            case 3:
                setToneFromItem(paramInt2, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionGroup = -1;
        this.pendingPermissionTone = -1;
    }

    private void loadPlaylist(long paramLong) {
        // Asks the manager to load the saved playlist file; the max age in milliseconds is passed
        // on, and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent localIntent = new Intent("com.teldalio.musicradio.Radio261562.PlaylistManager.action.LOAD", null, this, Radio261562_PlaylistManager.class);
        localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261562_playlist.json");
        localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
        startService(localIntent);
    }

    private void showTrackInfo(final AudioItem item, final StreamStatus result) {
        // Called from a fetch listener; the pending state is cleared at once, and the dialog work
        // is posted to uiHandler, which was created on the main thread with the activity.
        this.pendingTrackTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            Runnable localAudioItem2 = new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog, fills the info fields, resets the scroll and
                    // shows dialog 2 with them.
                    Radio261562.this.removeDialog(3);
                    Radio261562.this.applyTrackInfo(item, result);
                    Radio261562.this.trackInfoScrollY = 0;
                    Radio261562.this.showingTrackInfo = true;
                    Radio261562.this.showDialog(2);
                    Radio261562.this.isNewBadHtml(item.uri);
                }
            };
            this.uiHandler.post(localAudioItem2);
        }
    }

    private void applyTrackInfo(AudioItem item, StreamStatus result) {
        String str1;
        // StreamStatus.empty() is compared by reference, so the empty status skips the status
        // block. With status, the title becomes the item title, a blank line and the song title,
        // for example "Station", blank line, "Song".
        if ((result != null) && (result != StreamStatus.empty())) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
            // The status block has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate.
            str1 = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + separator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + separator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + separator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            str1 = "";
        }
        this.trackInfoShoutcast = str1;
        this.trackInfoArtist = item.artist;
        this.trackInfoAlbum = item.album;
        this.trackInfoYear = item.year;
        this.trackInfoDescription = item.description;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to the local playlist and to the service's playlist (which may be the same
        // object), then is stored under PLAYLIST_MODE; commit writes synchronously.
        if (this.playlist != null)
            this.playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("PLAYLIST_MODE", mode.name());
                localEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service applies the repeat mode through its own setter; the local playlist and the
        // REPEAT_MODE preference are then updated the same way as for shuffle.
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
        SharedPreferences localSharedPreferences = getPrefs();
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString("REPEAT_MODE", mode.name());
                localEditor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is created and reused, so a new message replaces the text shown instead of
            // queueing another toast.
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void showPermissionDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
    {
        // Both buttons share one listener, which tells them apart by the button value it receives
        // (-1 positive, -2 negative).
        new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
    }

    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarColor;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound turns true only when the connection reports in; serviceBindRequested covers the
     * time between bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate the context-menu entries; with these initial values only track info and
     * share are added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when playing and the service is on this playlist; in every other case
        // play shows, so exactly one of the two is visible.
        boolean show = (isPlaying) && (isPlayingThisPlaylist());
        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // TRACK INFO //

    private boolean isNewBadHtml(String paramString)
    {
        // True for a non-null URI that differs from lastBadHtml; a null URI always gives false.
        boolean bool = false;
        if ((paramString != null) && (!paramString.equals(this.lastBadHtml)))
            bool = true;
        return bool;
    }

    private static String getTimeText(int paramInt)
    {
        return TimeFormatter.format(paramInt);
    }

    private void setTimeText(String paramString)
    {
        // The view is looked up once and cached; onStop does not clear this cache.
        if (this.timeCurrentView == null)
            this.timeCurrentView = ((TextView)findViewById(R.id.time_current));
        if (this.timeCurrentView != null)
            this.timeCurrentView.setText(paramString);
    }

    private void requestWriteSettingsPermission(int paramInt1, int paramInt2)
    {
        // Stores the request, then asks the user; the positive button opens the system
        // write-settings screen for this package with request code 50, handled in
        // onActivityResult, and any other answer clears the request.
        this.pendingPermissionGroup = paramInt1;
        this.pendingPermissionTone = paramInt2;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
                switch (paramInt) {
                    case -2:
                        Radio261562.this.pendingPermissionGroup = -1;
                        Radio261562.this.pendingPermissionTone = -1;
                        return;
                    case -1:
                        Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        localIntent.setData(Uri.parse("package:com.teldalio.musicradio"));
                        Radio261562.this.startActivityForResult(localIntent, 50);
                        return;
                    default:
                        Radio261562.this.pendingPermissionGroup = -1;
                        Radio261562.this.pendingPermissionTone = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface paramDialogInterface) {
                Radio261562.this.pendingPermissionGroup = -1;
                Radio261562.this.pendingPermissionTone = -1;
            }
        });
    }

    private void applyToolbarColor(int textColor)
    {
        // -1 means the text colour comes from the toolbar_theme attribute; if that attribute does
        // not resolve (0), the previously stored text colour is kept.
        if (textColor == -1)
        {
            int i = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (i != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, i));
                this.toolbarTextColor = textColor;
            }
        }
        else
        {
            this.toolbarTextColor = textColor;
        }
        // The accent colour defaults to the text colour and is replaced by the theme's accent when
        // the theme resolves; only the text colour is applied to the views below.
        this.toolbarAccentColor = this.toolbarTextColor;
        int j = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (j != 0)
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, j), this.toolbarTextColor);
        ImageView localPlayButton = (ImageView)findViewById(R.id.play);
        if (localPlayButton != null)
            localPlayButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        ImageView localPauseButton = (ImageView)findViewById(R.id.pause);
        if (localPauseButton != null)
            localPauseButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView localTrackTitleView = (TextView)findViewById(R.id.track_title);
        if (localTrackTitleView != null)
            localTrackTitleView.setTextColor(this.toolbarTextColor);
        TextView localCurrentTimeView = (TextView)findViewById(R.id.time_current);
        if (localCurrentTimeView != null)
            localCurrentTimeView.setTextColor(this.toolbarTextColor);
        ImageView localStopButton = (ImageView)findViewById(R.id.stop);
        if (localStopButton != null)
            localStopButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    // LIST //

    private int lastRotation = -1;
    private int autoPlayTrack = -1;

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int paramInt1) {
        // Each entry's item id is the playlist index and its group id selects the action: 6 track
        // info, 1 to 3 tones, 4 share; the ringtone entry also needs telephony.
        if ((this.playlist != null) && (this.playlist.isValidIndex(paramInt1)))
        {
            AudioItem localAudioItem = this.playlist.getItem(paramInt1);
            if (localAudioItem != null) {
                menu.setHeaderTitle(localAudioItem.title);
                menu.add(6, paramInt1, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((this.ringtoneAllowed) && (isTelephonyAvailable()))
                menu.add(1, paramInt1, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationSoundAllowed)
                menu.add(2, paramInt1, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmSoundAllowed)
                menu.add(3, paramInt1, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareAllowed)
                menu.add(4, paramInt1, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem paramMenuItem) {
        int itemIndex = paramMenuItem.getItemId();
        // An item id of -1 is passed to the superclass unhandled.
        if (itemIndex == -1)
            return super.onContextItemSelected(paramMenuItem);
        int groupId = paramMenuItem.getGroupId();
        // Stores the item, then shows dialog 3, whose onPrepareDialog starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem localAudioItem2 = this.playlist.getItem(itemIndex);
                if (localAudioItem2 != null) {
                    this.pendingTrackItem = localAudioItem2;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Tone groups check the write-settings permission first; when it is missing, the
                // request is stored and resumed from onActivityResult.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings())
                        startSetTone(1, itemIndex);
                    else
                        requestWriteSettingsPermission(1, itemIndex);
                }
                break;
            case 2:
                if (this.notificationSoundAllowed) {
                    if (canWriteSettings())
                        startSetTone(2, itemIndex);
                    else
                        requestWriteSettingsPermission(2, itemIndex);
                }
                break;
            case 3:
                if (this.alarmSoundAllowed) {
                    if (canWriteSettings())
                        startSetTone(3, itemIndex);
                    else
                        requestWriteSettingsPermission(3, itemIndex);
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    // The share intent is sent only when an item was found; otherwise a toast
                    // explains the failure.
                    Intent localObject2 = null;
                    if (this.playlist != null) {
                        AudioItem localAudioItem = this.playlist.getItem(itemIndex);
                        if (localAudioItem != null) {
                            String localObject3 = describeItem(localAudioItem);
                            String localObject4 = localObject3.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, this.listeningStationId)) : localObject3;
                            localObject2 = new Intent("android.intent.action.SEND");
                            localObject2.setType("text/plain");
                            localObject2.putExtra("android.intent.extra.TEXT", localObject4);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (localObject2 != null)
                        startActivity(localObject2);
                }
                break;
            case 11:
                // Downloads a non-live downloadable item and plays it when done: a PLAY intent
                // carrying the index, player type, playlist id, manager prefix, title and a
                // PendingIntent that reloads the playlist file is wrapped in a PendingIntent. Each
                // uses a new RequestCodes.next() value, so earlier pending intents are not reused.
                if (this.playlist != null) {
                    AudioItem l = this.playlist.getItem(itemIndex);
                    if ((l != null) && (l.isDownloadable()) && (!l.type.isLiveStream())) {
                        int m = RequestCodes.next();
                        Playlist p = this.playlist;
                        String r = l.title;
                        Intent s = new Intent("com.teldalio.musicradio.audio.action.PLAY", null, this, AudioService.class);
                        s.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", itemIndex);
                        s.putExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 3);
                        if (p != null)
                            s.putExtra("com.teldalio.musicradio.extra.PLAYLIST_ID", p.id);
                        s.putExtra("com.teldalio.musicradio.extra.PLAYLIST_MANAGER_PREFIX", Radio261562_PlaylistManager.getActionPrefix());
                        if ((r != null) && (!r.isEmpty()))
                            s.putExtra("com.teldalio.musicradio.extra.TITLE", r);
                        Intent v = Radio261562_PlaylistManager.createLoadIntent(this, "Radio261562_playlist.json");
                        s.putExtra("com.teldalio.musicradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), v, 0));
                        PendingIntent w = PendingIntent.getService(this, m, s, 0);
                        if (w != null) {
                            // Download the track, then start playback with the prepared intent
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(l.uri, false, true, w);
                            } else {
                                Intent s11 = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                s11.putExtra("com.teldalio.musicradio.extra.FROM_URI", l.uri);
                                s11.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", true);
                                s11.putExtra("com.teldalio.musicradio.extra.AUTOPLAY_INTENT", w);
                                startService(s11);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem localObject2 = this.playlist.getItem(itemIndex);
                    if ((localObject2 != null) && (localObject2.isDownloadable()) && (!localObject2.type.isLiveStream())) {
                        // A plain download with autoplay off; it goes through an intent when the
                        // cache service is not bound.
                        if (this.audioCacheService == null) {
                            Intent localObject3 = new Intent("com.teldalio.musicradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            localObject3.putExtra("com.teldalio.musicradio.extra.FROM_URI", localObject2.uri);
                            localObject3.putExtra("com.teldalio.musicradio.extra.AUTOPLAY", false);
                            startService(localObject3);
                        } else {
                            this.audioCacheService.download(localObject2.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem localObject1 = this.playlist.getItem(itemIndex);
                    if (localObject1 != null)
                        this.audioCacheService.cancelDownload(localObject1.uri);
                }
                break;
            case 14:
            // Groups 14 and 15 both start playback of the chosen index.
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop only act when the service is on this playlist and the index is
                // current.
                if ((this.audioService != null) && (this.playlist != null)
                        && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null)
                        && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Rewinds an item: the current item on the service's playlist has its playback
                // stopped first, and the saved progress is set to 0 when the cache service is
                // bound; the list is redrawn only if something changed.
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean localObject8 = false;
                    if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemIndex))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null)
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
                        localObject8 = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
                        localObject8 = true;
                    }
                    if (localObject8) {
                        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
                        if (localAdapter != null)
                            localAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Removes the item from the cache, directly through the bound service or else by a
                // DELETE intent.
                if (this.playlist != null) {
                    AudioItem localObject4 = this.playlist.getItem(itemIndex);
                    if (localObject4 != null) {
                        if (this.audioCacheService == null) {
                            Intent localObject3 = new Intent("com.teldalio.musicradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            localObject3.putExtra("com.teldalio.musicradio.extra.FROM_URI", localObject4.uri);
                            startService(localObject3);
                        } else {
                            this.audioCacheService.deleteItem(localObject4.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(paramMenuItem);
        }
        return true;
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
        {
            // The service instance is read from the binder's serviceRef; the UI is refreshed right
            // away, and a service paused on this playlist starts the blinking time display.
            Radio261562.this.audioService = ((AudioService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
            Radio261562.this.serviceBound = true;
            Radio261562.this.updatePlaybackUi();
            if ((Radio261562.this.audioService != null) && (Radio261562.this.isPlayingThisPlaylist())
                    && (Radio261562.this.audioService.getState() == AudioService.PlaybackState.Paused))
                Radio261562.this.startBlinking();
            if ((Radio261562.this.playlist != null) && (Radio261562.this.audioService != null))
            {
                Playlist localPlaylist1 = Radio261562.this.audioService.getPlaylist();
                // When the service holds this same playlist with items, its instance is adopted so
                // both share one cursor and state; a different non-empty playlist is left alone;
                // an empty or missing one is replaced with ours.
                if ((localPlaylist1 != null) && (localPlaylist1.size() != 0)) {
                    if (Radio261562.this.playlist.isSameAs(localPlaylist1)) {
                        Radio261562.this.playlist = localPlaylist1;
                        Radio261562.this.audioService.playerType = 3;
                        Radio261562.this.audioService.setAutoPlay(false);
                        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Radio261562.this.recyclerView.getAdapter();
                        if (localPlaylistAdapter != null)
                            localPlaylistAdapter.setPlaylist(localPlaylist1);
                    }
                }
                else {
                    Radio261562.this.audioService.setPlaylist(Radio261562.this.playlist);
                    Radio261562.this.audioService.playerType = 3;
                    Radio261562.this.audioService.setAutoPlay(false);
                }
                // A requested track plays only when the service is stopped, or paused on another
                // playlist; the request is consumed either way, so it never repeats on a later
                // connection.
                if (Radio261562.this.autoPlayTrack >= 0)
                {
                    if (Radio261562.this.audioService.isStopped() || (Radio261562.this.audioService.isPaused() && !Radio261562.this.playlist.isSameAs(Radio261562.this.audioService.getPlaylist())))
                        Radio261562.this.playTrack(Radio261562.this.autoPlayTrack);
                    Radio261562.this.autoPlayTrack = -1;
                    Radio261562.this.autoPlayPending = false;
                    return;
                }
                // A pending auto-play with no specific track starts from index 0.
                if (Radio261562.this.autoPlayPending)
                {
                    Radio261562.this.playTrack(0);
                    Radio261562.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
        {
            Radio261562.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
        {
            // On connect, the cache service is pointed at "audio_cache.dat" and asked to preload
            // "Radio261562_cache.dat".
            Radio261562.this.audioCacheService = ((AudioCacheService)((ServiceBinder)paramAnonymousIBinder).serviceRef.get());
            Radio261562.this.cacheServiceBound = true;
            Radio261562.this.audioCacheService.changeCurrentFile("audio_cache.dat");
            Radio261562.this.audioCacheService.preloadFile("Radio261562_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
        {
            Radio261562.this.cacheServiceBound = false;
            Radio261562.this.trackInfoDialogTask = null;
        }
    };
    /**
     * Each tick flips the time text between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps its
     * layout space, so the controls do not shift. stopBlinking restores visibility.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run() {
            if (Radio261562.this.timeCurrentView != null) {
                TextView localTextView;
                int i;
                if (Radio261562.this.progressBlinkOn) {
                    localTextView = Radio261562.this.timeCurrentView;
                    i = 0;
                } else {
                    localTextView = Radio261562.this.timeCurrentView;
                    i = 4;
                }
                localTextView.setVisibility(i);
                Radio261562.this.progressBlinkOn = (!Radio261562.this.progressBlinkOn);
            }
        }
    });
    private SeekBar seekBar;
    private boolean progressBlinkOn = false;
    private final Handler uiHandler = new Handler();
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs once a second while the service plays, reposting itself on the seek bar or on
            // the time view and stopping once playback stops. A position of -1 shows "0:00", and
            // the seek bar clamps the -1 progress to its minimum.
            if (Radio261562.this.audioService != null) {
                if (Radio261562.this.seekBar != null) {
                    int i = Radio261562.this.audioService.getPosition();
                    if (i != -1) {
                        Radio261562.this.seekBar.setProgress(i);
                        Radio261562.this.setTimeText(Radio261562.getTimeText(i));
                    }
                    else {
                        Radio261562.this.seekBar.setProgress(i);
                        Radio261562.this.setTimeText("0:00");
                    }
                    if (Radio261562.this.audioService.isPlaying())
                        Radio261562.this.seekBar.postDelayed(Radio261562.this.progressUpdater, 1000L);
                    return;
                }
                int j = Radio261562.this.audioService.getPosition();
                if (j != -1)
                    Radio261562.this.setTimeText(Radio261562.getTimeText(j));
                else
                    Radio261562.this.setTimeText("0:00");
                if (Radio261562.this.audioService.isPlaying())
                    Radio261562.this.timeCurrentView.postDelayed(Radio261562.this.progressUpdater, 1000L);
            }
        }
    };
    private String statusText;

    private void playTrack(int index)
    {
        // The local index is set first; playback starts only when the adapter returns an item and
        // a service reference exists.
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);
        PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem localAudioItem = null;
        if (localPlaylistAdapter != null)
            localAudioItem = (AudioItem)localPlaylistAdapter.getItem(index);
        if ((localAudioItem != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            localIntent.putExtra("com.teldalio.musicradio.extra.TRACK_INDEX", index);
            startService(localIntent);
            // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
            // again.
            this.trackTitleView = null;
            // When not bound yet, the play intent is also used to bind, and onServiceConnected
            // refreshes the UI; when bound, the refresh happens now.
            if (!this.serviceBound)
            {
                this.serviceBindRequested = true;
                bindService(localIntent, this.audioServiceConnection, 1);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored before the view update, so onSaveInstanceState keeps it even when
        // the title view is missing.
        this.statusText = title;
        if (this.trackTitleView == null)
            this.trackTitleView = ((TextView)findViewById(R.id.track_title));
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    private String getToneTypeName(int paramInt) {
        // Maps tone types to names: 1 ringtone, 2 notification sound and 4 alarm sound; any other
        // value throws IllegalArgumentException.
        switch (paramInt) {
            default:
                throw new IllegalArgumentException("Invalid type: " + paramInt);
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
        }

        return getString(R.string.alarm_sound);
    }

    // PLAYLIST MANAGEMENT //

    private void expandPlaylist() {
        // Seeds the manager with an empty playlist carrying the name, modes and owner, then sends
        // EXPAND with the resource ids and file name; the result arrives as PLAYLIST_EXPANDED, and
        // the manager saves the file itself after expanding.
        Intent localIntent = new Intent("com.teldalio.musicradio.Radio261562.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio261562_PlaylistManager.class);
        Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder.name = "Radio261562/radio_playlist_30";
        localPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        localPlaylistBuilder.shuffleMode = getPlaylistMode();
        localPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        localPlaylistBuilder.ownerClassName = getClass().getName();
        Radio261562_PlaylistManager.setCachedPlaylist(localPlaylistBuilder.build());
        localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio261562_track_files);
        localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio261562_track_titles);
        localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio261562_track_descriptions);
        localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio261562_track_types);
        localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261562_playlist.json");
        localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(localIntent);
        // The refresh progress stays on until an EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a new playlist to the service while keeping its current track. When the service's
        // playlist neither matches ours nor is the same as the new one, the service is left
        // untouched.
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist localPlaylist5 = this.audioService.getPlaylist();
            if (localPlaylist5 != null)
            {
                Playlist.ensureInitialized();
                if (!localPlaylist5.matches(this.playlist))
                {
                    if (!localPlaylist5.isSameAs(newPlaylist))
                        return;
                    // Keep the service's current track selected in the new playlist
                    int i = localPlaylist5.getCurrentIndex();
                    // If the service's index is missing or not pointing at its current item, the
                    // item is looked up in the new playlist by identity and then by URI; an item
                    // at index 3 in the old list found at index 5 makes 5 current.
                    if ((i == -1) || (!AudioItem.areSame(localPlaylist5.getItem(i), this.audioService.getCurrentItem())))
                    {
                        AudioItem localAudioItem2 = this.audioService.getCurrentItem();
                        if (localAudioItem2 != null)
                        {
                            i = newPlaylist.indexOf(localAudioItem2);
                            if (i == -1)
                                i = newPlaylist.indexOfUri(localAudioItem2.uri);
                        }
                        else
                        {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i))
                        newPlaylist.setCurrentIndex(i);
                }
                // The new playlist takes the service's playback state, so rows show the correct
                // play or pause state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String str1 = paramIntent.getAction();
            boolean bool1 = true;
            // LOADED: auto-handing to the service is off when there is no service or it holds
            // another playlist. The cached playlist is taken with repeat OFF and the shuffle mode
            // read before the swap, synced, shown and saved again.
            if ("com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str1))
            {
                if ((Radio261562.this.audioService == null)
                        || (Radio261562.this.audioService.getPlaylist() != null && !Radio261562.this.audioService.getPlaylist().isSameAs(Radio261562.this.playlist)))
                    bool1 = false;
                Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode localShuffleMode = Radio261562.this.getPlaylistMode();
                Playlist localPlaylist3 = Radio261562_PlaylistManager.getCachedPlaylist();
                if (localPlaylist3 != null)
                {
                    Radio261562.this.playlist = localPlaylist3;
                    Radio261562.this.playlist.repeatMode = localRepeatMode;
                    Radio261562.this.playlist.shuffleMode = localShuffleMode;
                    Radio261562.this.syncServicePlaylist(Radio261562.this.playlist);
                    Radio261562.this.refreshPlaylistView();
                    Radio261562.this.savePlaylist();
                    if (bool1)
                    {
                        Radio261562.this.audioService.setPlaylist(Radio261562.this.playlist);
                        Radio261562.this.audioService.playerType = 3;
                    }
                    Radio261562.this.updatePlaybackUi();
                    if ((Radio261562.this.audioService != null) && (Radio261562.this.isPlayingThisPlaylist())
                            && (Radio261562.this.audioService.getState() == AudioService.PlaybackState.Paused))
                        Radio261562.this.startBlinking();
                }
                return;
            }
            // No saved playlist could be loaded, so it is built by expansion instead.
            if ("com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str1)) {
                Radio261562.this.expandPlaylist();
                return;
            }
            // EXPANDED follows the same swap as LOADED but skips saving, since the expand request
            // asked the manager to save, and it hides the refresh progress.
            if ("com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str1)) {
                if ((Radio261562.this.audioService == null)
                        || (Radio261562.this.audioService.getPlaylist() != null && !Radio261562.this.audioService.getPlaylist().isSameAs(Radio261562.this.playlist)))
                    bool1 = false;
                Playlist.RepeatMode localRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode localShuffleMode = Radio261562.this.getPlaylistMode();
                Playlist localPlaylist3 = Radio261562_PlaylistManager.getCachedPlaylist();
                if (localPlaylist3 != null)
                {
                    Radio261562.this.playlist = localPlaylist3;
                    Radio261562.this.playlist.repeatMode = localRepeatMode;
                    Radio261562.this.playlist.shuffleMode = localShuffleMode;
                    Radio261562.this.syncServicePlaylist(Radio261562.this.playlist);
                    Radio261562.this.refreshPlaylistView();
                    if (bool1)
                    {
                        Radio261562.this.audioService.setPlaylist(Radio261562.this.playlist);
                        Radio261562.this.audioService.playerType = 3;
                    }
                }
                Radio261562.this.hideRefreshAction();
                return;
            }
            // SAVED needs no action; ERROR carries a PlaylistStatus name, and only ERROR_EXPANDING
            // hides the refresh progress.
            if ((!"com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str1)) && ("com.teldalio.musicradio.Radio261562.PlaylistManager.broadcast.ERROR".equals(str1))) {
                String str2 = paramIntent.getStringExtra("com.teldalio.musicradio.PlaylistManager.extra.STATUS");
                if (str2 != null)
                {
                    PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(str2);
                    switch (localPlaylistStatus)
                    {
                        case ERROR_EXPANDING:
                            Radio261562.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void refreshPlaylistView()
    {
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist, then the saved scroll position is
        // restored.
        if (this.recyclerView == null)
            return;
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio261562));
        }
        else
        {
            PlaylistAdapter localPlaylistAdapter2 = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (localPlaylistAdapter2 != null)
                localPlaylistAdapter2.setPlaylist(this.playlist);
        }
        restoreListPosition();
        if ((this.playlist != null) && (this.audioService != null))
        {
            // A requested track uses the same start rule as onServiceConnected and is consumed
            // here, so the connection callback will not play it again.
            if (this.autoPlayTrack >= 0)
            {
                boolean playlistsMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play fires when the service is stopped, or when it is paused on a different
                // playlist. A paused service already on this playlist is left paused.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch))
                    playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;
            }
            else
            {
                // Without any pending auto-play there is nothing more to do, and autoPlayPending
                // is left untouched.
                if (!this.autoPlayPending)
                    return;
                boolean playlistsMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch))
                    playTrack(0);
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Mode 0 is Context.MODE_PRIVATE; this named file holds the shuffle and repeat
        // preferences.
        return getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
    }

    /**
     * Returns the playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode localShuffleMode = null;
        if (localShuffleMode == null)
            if (this.playlist != null)
                localShuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                localShuffleMode = this.audioService.getShuffleMode();
            else
                localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return localShuffleMode;
    }

    private void restoreListPosition()
    {
        // getPreferences uses this activity's own file, separate from getPrefs; a missing
        // listIndex scrolls to the top.
        SharedPreferences localSharedPreferences = getPreferences(0);
        if (localSharedPreferences != null)
        {
            int i = localSharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // Returns -1 when no row is fully visible, which is stored as 0; the playback state
            // name and current index are saved along with it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences localSharedPreferences = getPreferences(0);
            if (localSharedPreferences != null)
            {
                SharedPreferences.Editor localEditor = localSharedPreferences.edit();
                if (localEditor != null)
                {
                    localEditor.putInt("listIndex", index);
                    if (this.playlist != null)
                    {
                        localEditor.putString("playerState", this.playlist.playbackState.name());
                        localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    localEditor.commit();
                }
            }
        }
    }

    private void stopBlinking()
    {
        if ((this.blinkTask != null) && (this.timeCurrentView != null))
        {
            this.blinkTask.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (this.blinkTask != null)
            this.blinkTask.start();
    }

    private void resetProgress()
    {
        // The seek bar is looked up only when not cached, and the time text is reset even when the
        // layout has no seek bar.
        if (this.seekBar == null)
            this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (this.seekBar != null)
            this.seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private boolean isCachedFileExists(String fileName)
    {
        // False without a cache service or a non-empty name; otherwise the path from the cache
        // service is checked on disk.
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    private boolean isPlayingThisPlaylist()
    {
        boolean bool = false;
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())))
            bool = true;
        return bool;
    }

    private boolean canWriteSettings()
    {
        // From API 23 write-settings access is a special permission checked at runtime; older
        // versions grant it with the app.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean isTelephonyAvailable()
    {
        // A missing TelephonyManager counts as available; phone type 0 (PHONE_TYPE_NONE) marks a
        // device without telephony.
        TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != 0);
    }

    private static boolean isExternalStorageMounted()
    {
        boolean bool;
        // "mounted" is Environment.MEDIA_MOUNTED; any other state, read-only included, counts as
        // not mounted.
        if (!"mounted".equals(Environment.getExternalStorageState()))
            bool = false;
        else
            bool = true;
        return bool;
    }

    private void showRefreshAction()
    {
        boolean pending;
        // Expanding the refresh item shows its action view as the progress indicator.
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else
        {
            // The menu is not ready yet; show the progress once it is created
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    private void hideRefreshAction()
    {
        // Collapsing removes the progress, and the deferred request is cleared so
        // onCreateOptionsMenu does not show it again.
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.startProgressWhenReady = false;
    }

    private void setToneFromItem(int position, int type) {
        // Checks run in order: storage mounted, playlist present, index valid, not a live stream,
        // and telephony for ringtones; each failure shows its own toast.
        if (isExternalStorageMounted())
            if (this.playlist != null)
            {
                AudioItem localAudioItem = null;
                if (this.playlist.isValidIndex(position))
                    localAudioItem = this.playlist.getItem(position);
                if (localAudioItem != null)
                {
                    if (localAudioItem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getToneTypeName(type) }), Toast.LENGTH_LONG).show();
                    else if ((!isTelephonyAvailable()) && (type == 1))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        // SetRingtoneService gets the item, playlist folder and tone type; its
                        // outcome comes back as RINGTONE_SET or ERROR broadcasts.
                        Intent localIntent = new Intent(this, SetRingtoneService.class);
                        localIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_ITEM", localAudioItem);
                        localIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        localIntent.putExtra("com.teldalio.musicradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(localIntent);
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
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getToneTypeName(type) }), Toast.LENGTH_LONG).show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
            String str = paramIntent.getAction();
            if (!"com.teldalio.musicradio.SetRingtoneService.RINGTONE_SET".equals(str))
                "com.teldalio.musicradio.SetRingtoneService.ERROR".equals(str);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            String str1 = paramIntent.getAction();
            // Broadcasts are ignored unless the service is on this playlist, so another screen's
            // playback does not change this one.
            if (!Radio261562.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.teldalio.musicradio.broadcast.STATE_CHANGED".equals(str1)) {
                String localObject2 = paramIntent.getStringExtra("com.teldalio.musicradio.extra.STATE");
                paramIntent.getIntExtra("com.teldalio.musicradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(localObject2)) {
                    // Preparing shows the now-playing text and the pause button and resets
                    // progress to zero.
                    case Preparing:
                        if (Radio261562.this.audioService != null)
                            Radio261562.this.setTrackTitle(Radio261562.this.audioService.getNowPlayingText());
                        Radio261562.this.updatePlayPauseButtons(true);
                        Radio261562.this.stopBlinking();
                        if (Radio261562.this.seekBar != null)
                            Radio261562.this.seekBar.setProgress(0);
                        Radio261562.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets progress and shows play; the title is cleared unless it
                        // already shows no_track.
                        Radio261562.this.resetProgress();
                        Radio261562.this.updatePlayPauseButtons(false);
                        Radio261562.this.stopBlinking();
                        if ((Radio261562.this.statusText != null) && (!Radio261562.this.statusText.equals(Radio261562.this.getString(R.string.no_track))))
                            Radio261562.this.setTrackTitle("");
                        break;
                    case Playing:
                        // Playing refreshes the controls, which restarts the once-a-second
                        // progress updates.
                        Radio261562.this.updatePlaybackUi();
                        Radio261562.this.updatePlayPauseButtons(true);
                        Radio261562.this.stopBlinking();
                        break;
                    case Paused:
                        Radio261562.this.updatePlayPauseButtons(false);
                        Radio261562.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter localAdapter = Radio261562.this.recyclerView.getAdapter();
                if (localAdapter != null)
                    localAdapter.notifyDataSetChanged();
            } else if ("com.teldalio.musicradio.broadcast.POSITION_CHANGED".equals(str1)) {
                // The new position goes to the seek bar when it exists and always to the time
                // text; a missing extra reads as 0.
                if (Radio261562.this.seekBar != null) {
                    int localObject3 = paramIntent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    Radio261562.this.seekBar.setProgress(localObject3);
                    Radio261562.this.setTimeText(Radio261562.getTimeText(localObject3));
                } else {
                    int localObject2 = paramIntent.getIntExtra("com.teldalio.musicradio.extra.SEEK_POSITION", 0);
                    Radio261562.this.setTimeText(Radio261562.getTimeText(localObject2));
                }
            } else if ("com.teldalio.musicradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(str1)) {
                String str2 = paramIntent.getStringExtra("com.teldalio.musicradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; with the service stopped, new text clears a title
                // that is not no_track instead of showing it.
                if ((str2 == null) || (str2.length() == 0)) {
                    str2 = Radio261562.this.getString(R.string.no_track);
                } else if ((Radio261562.this.audioService != null) && (Radio261562.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Radio261562.this.statusText != null) && (!Radio261562.this.statusText.equals(Radio261562.this.getString(R.string.no_track)))) {
                    str2 = "";
                }
                Radio261562.this.setTrackTitle(str2);
            } else if ((!"com.teldalio.musicradio.broadcast.TRACK_CHANGED".equals(str1)) && ("com.teldalio.musicradio.broadcast.ERROR".equals(str1))) {
                String localObject2 = paramIntent.getStringExtra("com.teldalio.musicradio.extra.ERROR_MESSAGE");
                if (localObject2 != null)
                    Radio261562.this.setTrackTitle(localObject2);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent)
        {
        }
    }

    private void savePlaylist()
    {
        // The playlist is put in the manager's cached slot before the SAVE intent is sent, so the
        // manager saves this exact instance.
        Intent localIntent = new Intent("com.teldalio.musicradio.Radio261562.PlaylistManager.action.SAVE", null, this, Radio261562_PlaylistManager.class);
        localIntent.putExtra("com.teldalio.musicradio.PlaylistManager.extra.FILENAME", "Radio261562_playlist.json");
        Radio261562_PlaylistManager.setCachedPlaylist(this.playlist);
        startService(localIntent);
    }

    private CacheSyncTask cacheSyncTask;

    private void updatePlaybackUi()
    {
        // Only acts while the service is on this playlist; the title is set only when the title
        // view is not cached, which happens after onStop or playTrack.
        if ((this.audioService != null) && (isPlayingThisPlaylist()))
        {
            if (this.audioService.hasTrack())
            {
                if (this.trackTitleView == null)
                    setTrackTitle(this.audioService.getNowPlayingText());
                int i = this.audioService.getPosition();
                setTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
                // Starts the once-a-second progress updates while playing; updates stop by
                // themselves when playback ends.
                if (this.audioService.isPlaying() && this.timeCurrentView != null)
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

}
