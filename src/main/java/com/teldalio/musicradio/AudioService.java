package com.teldalio.musicradio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the playlist that it is handed. */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /** The kind of player that the last request asked for. */
    public int playerType;

    /** A manager has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** The playlist with this id was expanded again. */
    public static void onPlaylistExpanded(Playlist beforeExpand) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public Playlist getPlaylist() {
        return null;
    }

    public void setPlaylist(Playlist playlist) {
    }

    public void setAutoPlay(boolean autoPlay) {
    }

    public PlaybackState getState() {
        return PlaybackState.Stopped;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    }

    public String getNowPlayingText() {
        return "";
    }

    public boolean hasTrack() {
        return false;
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    /** Position in milliseconds, or -1 when unknown. */
    public int getPosition() {
        return -1;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    /** Idle or stopped: a screen may start playing. */
    public boolean isStopped() {
        return true;
    }

    /** Playing from the network rather than from the cache. */
    public boolean isStreaming() {
        return false;
    }

    /** Stops the current track so that it starts again from 0. */
    public void stopPlayback() {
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
