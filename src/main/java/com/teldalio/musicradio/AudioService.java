/*
 * Drives one MediaPlayer through the current item of a Playlist and reports each change as a local
 * broadcast: state, track, now-playing text, position while playing, errors. Action intents and
 * bound clients both funnel into play, pause, resume and stopPlayback. A PLAY for a playlist not
 * held fires the request's load PendingIntent and waits; managers then call onPlaylistLoaded or
 * onPlaylistExpanded from any thread, which reach the running instance through the static field
 * and continue on the main thread. Player is non-null in Preparing, Playing and Paused.
 */
package com.teldalio.musicradio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/** Plays the playlist that it is handed. */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Prefixes of the broadcast actions and extra keys; receivers match the full strings, such as
     * ...broadcast.STATE_CHANGED.
     */
    private static final String BROADCAST = "com.teldalio.musicradio.broadcast.";
    private static final String EXTRA = "com.teldalio.musicradio.extra.";

    /** The running service, if any. */
    private static volatile AudioService instance;

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /** The kind of player that the last request asked for. */
    public int playerType;

    /**
     * Bound to the main looper, so the ticker and refreshes posted from worker threads run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean autoPlay;
    /** A PLAY request waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    private int pendingIndex;

    /** Sends the position every second while playing. */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Removed first so that calling run directly from resume or onPrepared never leaves
            // two ticks queued; the chain ends once the state leaves Playing.
            handler.removeCallbacks(this);
            if (state == PlaybackState.Playing) {
                sendPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** A manager has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        refreshLater(playlist);
    }

    /** The playlist with this id was expanded again. */
    public static void onPlaylistExpanded(Playlist expanded) {
        refreshLater(expanded);
    }

    /** Managers call from their worker thread; the running service takes the playlist on the main thread. */
    private static void refreshLater(final Playlist loaded) {
        // Read the volatile field once so the null check and the post use the same instance.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.refresh(loaded);
                }
            });
        }
    }

    /** Completes a pending PLAY request for this playlist, or replaces the copy with the same id. */
    private void refresh(Playlist loaded) {
        // Example: PLAY with PLAYLIST_ID p and TRACK_INDEX 3 while another playlist is held sets
        // the pending id to p; when p arrives it becomes the playlist and track 3 plays.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingIndex);
        } else if (loaded != playlist && loaded.isSameAs(playlist)) {
            // Keeps the same track current in the new copy by matching its uri; if the track is
            // gone, the copy keeps its own current index.
            int index = currentItem != null ? loaded.indexOfUri(currentItem.uri) : -1;
            if (index != -1) loaded.setCurrentIndex(index);
            // Carries the live state over, since setState only updated the old copy.
            loaded.playbackState = state;
            setPlaylist(loaded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (playlist != null) playlist.playbackState = PlaybackState.Stopped;
        // Cleared only if no newer instance has taken its place.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A restart with a null intent, or an intent without an action, does nothing.
        if (action == null) return START_NOT_STICKY;
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            // A bare PLAY while paused resumes; a PLAY with an index goes through play, which also
            // resumes when that index is the paused track.
            if (!intent.hasExtra(EXTRA + "TRACK_INDEX") && state == PlaybackState.Paused) {
                resume();
                return START_NOT_STICKY;
            }
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", getCurrentIndex());
            // A screen whose playlist has no current track yet sends -1: play from the first track.
            if (index == -1) index = 0;
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Loads only when both the id and the load intent are present and the held playlist
            // has another id; otherwise the index is played in the held playlist, and play reports
            // an error when there is none.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so a later refresh for that id does
                    // not complete this request.
                    pendingPlaylistId = null;
                    sendError(e.toString());
                }
            } else play(index);
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stopPlayback();
        } else if (action.equals(getNextAction())) {
            // Advances first, then plays whatever is current; if that is still the loaded track
            // and playback is not stopped, play resumes it instead of restarting.
            if (playlist != null) playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(getCurrentIndex());
        } else if (action.equals(getPrevAction())) {
            if (playlist != null) playlist.previous();
            play(getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /** Plays an item of the playlist; the item already loaded goes on (resumes when paused). */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            sendError("No track at index " + index);
            return;
        }
        // The playlist follows the requested index before the same-track check, so it is updated
        // either way.
        playlist.setCurrentIndex(index);
        // For the same track, Paused resumes while Playing or Preparing is left as it is, because
        // resume acts only on Paused.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            resume();
            return;
        }
        // The old player is released before the new one exists; onPrepared also ignores any player
        // but the current one.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder music and uri a.mp3 give music/a.mp3; a null or empty folder gives a.mp3.
                // The descriptor may be closed once setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // onPrepared later starts playback and the ticker.
            player.prepareAsync();
        } catch (Exception e) {
            // stopPlayback releases the half-built player and broadcasts Stopped before the error
            // goes out.
            stopPlayback();
            sendError("Unable to play " + item.uri + ": " + e.getMessage());
            return;
        }
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(PlaybackState.Preparing);
    }

    private int getCurrentIndex() {
        return playlist != null ? playlist.getCurrentIndex() : -1;
    }

    private void pause() {
        // A PAUSE during Preparing or Stopped is ignored.
        if (state != PlaybackState.Playing) return;
        player.pause();
        setState(PlaybackState.Paused);
        sendPosition(getPosition());
    }

    private void resume() {
        if (state != PlaybackState.Paused) return;
        player.start();
        setState(PlaybackState.Playing);
        positionTicker.run();
    }

    private void release() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) return;
        mp.start();
        setState(PlaybackState.Playing);
        positionTicker.run();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        // The next item (or the same one again) starts from 0; past the end playback stops.
        currentItem = null;
        // When the playlist reports no current item after advancing, playback stops.
        if (playlist != null && playlist.getCurrentItem() != null) play(playlist.getCurrentIndex());
        else stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Taken before stopPlayback clears currentItem.
        String uri = currentItem != null ? currentItem.uri : "";
        stopPlayback();
        sendError("Unable to play " + uri + " (" + what + ", " + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored into the playlist so screens holding it see the state without a broadcast.
        if (playlist != null) playlist.playbackState = newState;
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void sendPosition(int position) {
        send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track being played goes on even when the playlist is another one. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        autoPlayIfIdle();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        autoPlayIfIdle();
    }

    private void autoPlayIfIdle() {
        // Starts only when auto-play is on, nothing is playing and the playlist has a current
        // track.
        if (autoPlay && state == PlaybackState.Stopped && playlist != null && playlist.getCurrentItem() != null)
            play(playlist.getCurrentIndex());
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in milliseconds, or -1 when unknown. */
    public int getPosition() {
        // Asks the player only in Playing or Paused, where it is prepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Idle or stopped: a screen may start playing. */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the network rather than from the cache. */
    public boolean isStreaming() {
        // Any non-asset item counts, and it is true while preparing too.
        return player != null && currentItem != null && !currentItem.isAsset();
    }

    /** Stops the current track so that it starts again from 0. */
    public void stopPlayback() {
        // Releases before announcing Stopped, then resets the position to 0 and clears the
        // now-playing text for listeners.
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendPosition(0);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
        // A bound service lives on until its last client unbinds.
        stopSelf();
    }

    public String getPlayAction() {
        return "com.teldalio.musicradio.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.teldalio.musicradio.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.teldalio.musicradio.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.teldalio.musicradio.audio.action.NEXT";
    }

    public String getPrevAction() {
        return "com.teldalio.musicradio.audio.action.PREVIOUS";
    }
}
