/*
 * Runs every station screen through the jobs a listener uses: opening from the launcher, playing,
 * pausing, stopping, sharing, track info, refresh, and the shuffle and repeat modes. The runner
 * makes one instance per name that stations() returns, and before each test the stub server and
 * media start, a real AudioService is bound, and the screen opens by clicking its launcher row.
 * Robolectric only records started services, so settle() stands in for the system, feeding each
 * started intent to AudioService or to a playlist manager and logging the manager actions in
 * handled. Start reuses these static helpers and state.
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teldalio.musicradio.stub.StubRadioServer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job of a station screen, opened from the launcher, for every station in the list. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<String> stations() throws Exception {
        // The stations that the launcher lists (-Dstation=RadioNNNNNN picks one of them).
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/stations.xml")), "UTF-8");
        Matcher m = Pattern.compile("<item>com\\.teldalio\\.musicradio\\.(Radio\\w+)</item>").matcher(xml);
        List<String> stations = new ArrayList<>();
        while (m.find()) {
            // With no station property the default is the match itself, so every station is kept;
            // with -Dstation=Radio261577 only that one passes.
            if (System.getProperty("station", m.group(1)).equals(m.group(1))) stations.add(m.group(1));
        }
        return stations;
    }

    /**
     * Static so that the static settle() can reach it; each startServices() replaces it.
     */
    static AudioService audio;
    /** The actions that the playlist managers were given. */
    static final List<String> handled = new ArrayList<>();
    private final String station;
    private Activity screen;

    public StationTest(String station) {
        this.station = station;
    }

    @Before
    public void openStation() throws Exception {
        // Services come first, because open() settles and settle() hands intents to audio.
        startServices();
        screen = open(station);
    }

    /** The stub server and media, and the audio service that the screens bind. */
    static void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubMedia.register(app);
        audio = Robolectric.setupService(AudioService.class);
        // Registers the service's binder so the screen's bindService connects to this same
        // instance, which the tests then query.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // The list is static, so actions logged by earlier tests are cleared here.
        handled.clear();
    }

    /** Clicks the station's row in the launcher and starts the screen from the intent that it sent. */
    static Activity open(String station) throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.station_classes))
                .indexOf("com.teldalio.musicradio." + station);
        // The row's position in R.array.station_classes serves as both the clicked position and
        // its id.
        list.performItemClick(null, row, row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen is built from the launcher's own intent, so it gets whatever extras the
        // launcher put in.
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        settle();
        return screen;
    }

    /** Hands what the app started to its services, as the system would, until nothing is left to run. */
    static void settle() throws Exception {
        // onHandleIntent is protected, so it is called through reflection.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent; ; ) {
            // Idles first so that work posted by the last step can start more services; the loop
            // ends only when idling leaves no started service waiting.
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) == null) return;
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // AudioService receives the intent as a start command with start id 1.
                audio.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                // Logs the part after the action's last dot, so an action ending in .EXPAND is
                // logged as EXPAND.
                handled.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                ServiceController<? extends IntentService> manager =
                        Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create();
                handle.invoke(manager.get(), intent);
                manager.destroy();
            }
        }
    }

    static RecyclerView rows(Activity screen) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // An exact 480 by 4000 area lays out many rows at once, so rows can be found by position
        // without scrolling.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 4000);
        return rows;
    }

    /** The entry's title in the station's R.array.RadioNNNNNN_track_titles: 0 live, 2 remote file, 3 asset. */
    private String title(int entry) {
        // The array is looked up by name, the station plus _track_titles, since each station has
        // its own.
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(
                station + "_track_titles", "array", screen.getPackageName()))[entry];
    }

    /** The row of an entry of the station's track arrays. */
    private View row(int entry) {
        RecyclerView rows = rows(screen);
        PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Matches on the title, so the first row carrying that entry's title is returned.
            if (adapter.getItem(i).title.equals(title(entry))) return rows.getLayoutManager().findViewByPosition(i);
        }
        throw new AssertionError("no row for " + title(entry));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id) throws Exception {
        // Settles after the click so any services it started have run before the test checks.
        screen.findViewById(id).performClick();
        settle();
    }

    /** The options menu, as the toolbar (the screen's action bar) holds it. */
    static Menu menu(Activity screen) {
        // Idles first so work queued on the main looper has run before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private Menu menu() {
        return menu(screen);
    }

    private void menu(int id) throws Exception {
        menu().performIdentifierAction(id, 0);
        settle();
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    private void contextMenu(int entry, int title) throws Exception {
        assertTrue(row(entry).performLongClick());
        // The context menu comes up as a framework AlertDialog, and its entries are matched by
        // their text against the given string resource.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(screen.getString(title))) {
                shadowOf(entries).performItemClick(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(title));
    }

    private String sent() {
        // Consumes the next started activity, so each call reads the next share in order.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Waits for the track-info lookup in the background and returns the dialog that shows it. */
    private Dialog trackInfo() throws Exception {
        // The lookup runs off the main thread, so this polls in real time for up to 10 seconds,
        // every 20 ms, idling the main looper each round so posted results can show; only a
        // showing support AlertDialog counts.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) return dialog;
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as an empty string, so a missing tag compares equal to "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void showsItsTitleAndRows() {
        // Radio261577, for example, is expected as the title Radio 261577.
        assertEquals(station.replace("Radio", "Radio "), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // the playlist entry is expanded into the tracks that it lists
        assertTrue(rows(screen).getAdapter().getItemCount() > 4);
        // The first laid-out child must carry entry 0's title, so the list starts with that entry.
        assertEquals(title(0), ((TextView) rows(screen).getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        for (int entry : new int[] {2, 3}) {
            assertEquals(title(entry), ((TextView) row(entry).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void rowTapPlaysAndShowsTitleAndTime() throws Exception {
        // Tapping the first entry's row must start playback, swap play for pause and show the
        // service's now-playing text.
        row(0).performClick();
        settle();
        assertTrue(audio.isPlaying());
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        assertNotEquals("", text(R.id.track_title));
        // Three seconds of looper time must move the elapsed time past 0:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        row(0).performClick();
        settle();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        Set<Integer> seen = new HashSet<>();
        // Four half-second steps sample the time view, and both VISIBLE and INVISIBLE must appear
        // with no other state, which is the blink while paused.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(visibility(R.id.time_current));
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Resuming leaves the time shown.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void stopButtonAndStopMenuItemStop() throws Exception {
        row(0).performClick();
        settle();
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Stopping resets the elapsed time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
        row(0).performClick();
        settle();
        assertTrue(audio.isPlaying());
        // The same stop is reached through the menu after playing again.
        menu(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void sharesWhatIsPlaying() throws Exception {
        row(0).performClick();
        settle();
        menu(R.id.share);
        // The menu share puts the stream URL after the formatted text, while the context share
        // below passes title and URL together as the format argument.
        assertEquals(screen.getString(R.string.listening_to, audio.getNowPlayingText()) + " "
                + StubRadioServer.url("/stream"), sent());
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, title(2) + " " + StubRadioServer.url("/remote_track.mp3")),
                sent());
    }

    @Test
    public void showsTheLiveStreamStatus() throws Exception {
        // The stub server reports the song title On Air; the info title must end with two line
        // breaks and that title, and the status must read online, with at most 100 listeners and a
        // bitrate of 128.
        StubRadioServer.start().setSongTitle("On Air");
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        assertTrue(text(info, R.id.title_text).endsWith("\n\nOn Air"));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(status, status.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
    }

    /** Robolectric prepares a managed dialog only when it creates it: one lookup a test. */
    private void assertTags(int entry, String tag, String year) throws Exception {
        contextMenu(entry, R.string.audio_context_menu_track_info);
        Dialog info = trackInfo();
        // the title tag leads the title (a station may put the item's description under it)
        assertTrue(text(info, R.id.title_text).startsWith(tag + " Song"));
        assertEquals(tag + " Album", text(info, R.id.album_text));
        assertEquals(tag + " Artist", text(info, R.id.artist_text));
        // The year is compared as text, and a hidden year field reads as empty.
        assertEquals(year, text(info, R.id.year_text));
    }

    @Test
    public void showsTheTagsOfTheRemoteFile() throws Exception {
        assertTags(2, "Remote", "2002");
    }

    @Test
    public void showsTheTagsOfTheAsset() throws Exception {
        assertTags(3, "Asset", "2001");
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndTheNextStartLoadsTheSavedList() throws Exception {
        // Cleared so that only the actions run by this refresh are counted.
        handled.clear();
        assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
        // Right after the tap and before settling, the refresh item shows its expanded action view
        // as the spinner, and settling collapses it.
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        settle();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("EXPAND"), handled);
        // The manager's per-station preferences record the expanded list as SAVED.
        SharedPreferences status = screen.getSharedPreferences(
                "com.teldalio.musicradio." + station + ".PlaylistManager", 0);
        assertEquals("SAVED", status.getString("STATUS", null));
        int count = rows(screen).getAdapter().getItemCount();
        handled.clear();
        // open() settles but does not clear handled, hence the clear above; reopening must start
        // with LOAD, skip EXPAND and show as many rows as the refresh left.
        Activity next = open(station);
        assertEquals("LOAD", handled.get(0));
        assertFalse(handled.contains("EXPAND"));
        assertEquals(count, rows(next).getAdapter().getItemCount());
    }

    @Test
    public void refreshHandsThePlayingServiceTheExpandedListAndKeepsShuffle() throws Exception {
        row(0).performClick();
        settle();
        menu(R.id.shuffle_mode_on);
        // Playback starts and shuffle is switched on first, so the refresh meets a playing service
        // with a mode other than the default.
        Playlist before = audio.getPlaylist();
        menu(R.id.refresh);
        // The service must get a new Playlist object with the same id and the shuffle mode carried
        // over.
        assertNotSame(before, audio.getPlaylist());
        assertEquals(before.id, audio.getPlaylist().id);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    }

    @Test
    public void shuffleRepeatAndGoToCurrentTrackDoWhatTheCodeSays() throws Exception {
        // The checks alternate between the service's playlist state and the audio screen's saved
        // PLAYLIST_MODE and REPEAT_MODE preferences.
        SharedPreferences prefs = screen.getSharedPreferences("com.teldalio.musicradio.AudioActivity", 0);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        menu(R.id.goto_current_track);
        // Nothing has been played in this test, so going to the current track only shows the
        // no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // The home item stands for the Up button, and pressing it must start the launcher.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
