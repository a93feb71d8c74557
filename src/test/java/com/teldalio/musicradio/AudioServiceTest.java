/*
 * Drives AudioService through start commands under Robolectric and records its local broadcasts as
 * short strings, so each test can compare whole sequences of events. setUp registers the receiver,
 * creates the service and gives it a playlist with a remote file at index 0 and an asset at index
 * 1. send then delivers an action intent and drains the main looper so that the callbacks and
 * broadcasts caused by the command are recorded. The tests cover play, pause, resume and stop, the
 * repeat modes at the end of a track, error reporting, a playlist that has to be loaded before it
 * plays, and BlinkTimer ticks.
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import com.teldalio.musicradio.stub.StubRadioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The remote track on the stub server. The same string is the data source key used in
     * failuresAreReported to schedule a player error.
     */
    static final String FILE = StubRadioServer.url("/remote_track.mp3");
    /**
     * B and X are the prefixes of the broadcast actions and the extra names. The receiver strips
     * B, so it stores short names such as STATE_CHANGED.
     */
    static final String B = "com.teldalio.musicradio.broadcast.";
    static final String X = "com.teldalio.musicradio.extra.";

    /**
     * Filled by the receiver and emptied by take(), so each assertion sees only the events since
     * the previous take().
     */
    final List<String> events = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioService> controller;
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() {
        StubMedia.register(app);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(B + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String a = intent.getAction().substring(B.length());
                // Only three events carry a value: the state name, the seek position (-9 marks a
                // missing extra) and the now-playing text. TRACK_CHANGED and ERROR are stored by
                // name alone, and a position of 1000 is stored as POSITION_CHANGED=1000.
                String v = a.equals("STATE_CHANGED") ? intent.getStringExtra(X + "STATE")
                        : a.equals("POSITION_CHANGED") ? "" + intent.getIntExtra(X + "SEEK_POSITION", -9)
                        : a.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(X + "NOW_PLAYING_TEXT") : null;
                events.add(v == null ? a : a + "=" + v);
            }
        }, filter);
        playlist = playlist("files", "Remote", "Asset");
        // Unless withIntent replaces it, this START intent is the one the controller hands to
        // onStartCommand. create() only runs onCreate.
        controller = Robolectric.buildService(AudioService.class, new Intent("com.teldalio.musicradio.audio.action.START"));
        service = controller.create().get();
        service.setPlaylist(playlist);
    }

    /**
     * Builds the playlist with the id Test/<id>. Index 0 is the remote file and index 1 is the
     * bundled asset, both with empty descriptions, and titles supplies the title of each track in
     * order.
     */
    static Playlist playlist(String id, String... titles) {
        return new Playlist.PlaylistBuilder("Test/" + id, id).addTracks(new String[] {FILE, "asset_track.mp3"},
                titles, new String[] {"", ""}, new String[] {"file", "asset"}).build();
    }

    /**
     * A null index leaves TRACK_INDEX out, so the command works on the current track. idle(0) runs
     * whatever the command posted to the main looper without moving the clock forward.
     */
    void send(String action, Integer index) {
        Intent intent = new Intent("com.teldalio.musicradio.audio.action." + action);
        if (index != null) intent.putExtra(X + "TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
    }

    /**
     * Moves the clock of the paused main looper forward by ms and runs every task due by then.
     * This is how the tests produce position updates and the end of a track.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    List<String> take() {
        List<String> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }

    @Test
    public void playsPausesResumesAndStops() {
        send("PLAY", 0);
        // Playing index 0 first announces the track and its title, then moves the state through
        // Preparing to Playing, then reports a first position of 0.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Remote", "STATE_CHANGED=Preparing",
                "STATE_CHANGED=Playing", "POSITION_CHANGED=0"), take());
        assertSame(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.isStreaming());
        idle(1000);
        assertEquals(List.of("POSITION_CHANGED=1000"), take());
        // Another screen's playlist does not interrupt the track.
        service.setPlaylist(playlist("other", "x", "y"));
        assertTrue(service.isPlaying());
        assertEquals(FILE, service.getCurrentItem().uri);
        service.setPlaylist(playlist);

        send("PAUSE", null);
        // Pausing reports the position it keeps. The two idle seconds after it produce no events,
        // so position updates stop while paused.
        assertEquals(List.of("STATE_CHANGED=Paused", "POSITION_CHANGED=1000"), take());
        idle(2000);
        assertEquals(List.of(), take());
        send("PLAY", null);
        // Resuming continues from the kept position of 1000 and does not restart the track.
        assertEquals(List.of("STATE_CHANGED=Playing", "POSITION_CHANGED=1000"), take());
        send("STOP", null);
        // Stopping resets the position to 0 and clears the now-playing text, which shows up as
        // nothing after the equals sign. getPosition then returns -1 because no track is loaded.
        assertEquals(List.of("STATE_CHANGED=Stopped", "POSITION_CHANGED=0", "NOW_PLAYING_TEXT_CHANGED="), take());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        // NEXT plays the asset, opened from the assets
        send("NEXT", null);
        assertTrue(service.isPlaying());
        assertEquals("Asset", service.getNowPlayingText());
        assertFalse(service.isStreaming());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        take();
        idle(3000);
        // The five events starting at index 2 show the asset, index 1, being started again from
        // the beginning under ONE_TRACK.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Asset", "STATE_CHANGED=Preparing",
                "STATE_CHANGED=Playing", "POSITION_CHANGED=0"), take().subList(2, 7));
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(3000);
        // Under ALL_TRACKS, the end of the last track, index 1, wraps around to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Remote", service.getNowPlayingText());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, the end of the last track stops playback and does not wrap.
        send("PLAY", 1);
        idle(3000);
        assertTrue(service.isStopped());
        assertTrue(take().contains("STATE_CHANGED=Stopped"));
    }

    @Test
    public void failuresAreReported() {
        // Index 5 lies outside the two-track playlist, and the service reports only ERROR with no
        // change of state.
        send("PLAY", 5);
        assertEquals(List.of("ERROR"), take());
        // The error is scheduled 500 ms into the remote file, so the one-second idle after PLAY
        // reaches it.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(FILE)).scheduleErrorAtOffset(500, 1, -1004);
        send("PLAY", 0);
        idle(1000);
        assertTrue(service.isStopped());
        List<String> got = take();
        // The normal start events come first. The last four show the error stopping playback,
        // resetting the position and the text, and then sending ERROR.
        assertEquals(List.of("STATE_CHANGED=Stopped", "POSITION_CHANGED=0", "NOW_PLAYING_TEXT_CHANGED=", "ERROR"),
                got.subList(got.size() - 4, got.size()));
        // a data source that MediaPlayer refuses
        playlist.getItem(0).uri = StubRadioServer.url("/missing.mp3");
        send("PLAY", 0);
        // In a normal start, index 3 holds STATE_CHANGED=Playing. Here ERROR appears there
        // instead, right after Preparing.
        assertEquals("ERROR", take().get(3));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPendingPlaylistIsLoadedAndThenPlayed() {
        // The load request goes to the manager service, named by its class string, and the service
        // sends it through the PendingIntent.
        Intent load = new Intent("LOAD").setClassName(app, "com.teldalio.musicradio.Radio261577_PlaylistManager");
        Intent intent = new Intent("com.teldalio.musicradio.audio.action.PLAY").putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", "Test/later")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        // There is no idle here. The following assertions show that the service has asked for the
        // load and stays stopped until onPlaylistLoaded delivers the playlist.
        controller.withIntent(intent).startCommand(0, 1);
        assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        Playlist later = playlist("later", "a", "b");
        AudioService.onPlaylistLoaded(later);
        idle(0);
        assertSame(later, service.getPlaylist());
        assertTrue(service.isPlaying());
        // "b" is the title of index 1, the TRACK_INDEX sent with the deferred PLAY, so the index
        // is kept while the load is pending.
        assertEquals("b", service.getNowPlayingText());
    }

    @Test
    public void blinkTimerTicksUntilStopped() {
        // A one-element array lets the lambda change the count.
        int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        // Calling start a second time is allowed, and one second of idling gives exactly two
        // ticks.
        timer.start();
        idle(1000);
        assertEquals(2, ticks[0]);
        timer.stop();
        idle(1000);
        // After stop, a further second brings no more ticks.
        assertEquals(2, ticks[0]);
    }
}
