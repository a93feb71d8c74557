/*
 * Tests PlaylistAdapter inside Screen, a small activity that holds a RecyclerView and acts as both
 * the click listener and the context menu listener, recording what it receives. Its playlist has a
 * live stream titled Live and an asset that has no title of its own. The tests check the text of
 * each row, how the current row is marked under different playback states, and that a tap or a
 * long press reaches the listener with the row's position.
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    public static class Screen extends AppCompatActivity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        RecyclerView recycler;
        /**
         * Only one title is given for two tracks, so the asset row shows its uri as the title, as
         * the first test asserts.
         */
        Playlist playlist = new Playlist.PlaylistBuilder("Radio/radio_playlist_1", "Radio")
                .addTracks(new String[] {"http://localhost:18080/stream", "asset_track.mp3"},
                        new String[] {"Live"}, new String[] {"On air", "Bundled"}, new String[] {"live", "asset"})
                .build();
        int clicked = -1;
        MenuItem selected;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompatActivity needs an AppCompat theme, and the theme has to be set before
            // super.onCreate for it to apply.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            recycler = new RecyclerView(this);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio261577));
            setContentView(recycler);
        }

        @Override
        public void onItemClick(int position) {
            clicked = position;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, int position) {
            // Group 4 and the row position as item id let the test read both back from the
            // selected item.
            menu.add(4, position, 0, "Share");
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            selected = item;
            return true;
        }
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    /**
     * A null typeface counts as not bold.
     */
    private static boolean bold(View row) {
        Typeface typeface = text(row, R.id.row_title).getTypeface();
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    /**
     * The adapter reads playbackState when it binds a row. notifyDataSetChanged and the idle that
     * follows make the RecyclerView bind its rows again before the test reads them.
     */
    private static void show(Screen screen, AudioService.PlaybackState state) {
        screen.playlist.playbackState = state;
        screen.recycler.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsShowTheTracksAndMarkTheCurrentOne() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        screen.playlist.setCurrentIndex(1);
        show(screen, AudioService.PlaybackState.Playing);
        View live = screen.recycler.getChildAt(0), asset = screen.recycler.getChildAt(1);
        assertEquals("Live", text(live, R.id.row_title).getText().toString());
        assertEquals("On air", text(live, R.id.row_description).getText().toString());
        assertEquals("asset_track.mp3", text(asset, R.id.row_title).getText().toString());
        assertFalse(live.isActivated());
        assertTrue(asset.isActivated());
        assertTrue(bold(asset));
        assertFalse(bold(live));
        show(screen, AudioService.PlaybackState.Stopped);
        // The row is fetched again after the rebind rather than reusing the earlier reference.
        asset = screen.recycler.getChildAt(1);
        assertTrue(asset.isActivated());
        assertFalse(bold(asset));
    }

    @Test
    public void aTapPlaysTheRowAndALongPressOpensItsMenu() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        // The idle lets the RecyclerView lay out its rows so that getChildAt(1) returns a row.
        shadowOf(Looper.getMainLooper()).idle();
        View row = screen.recycler.getChildAt(1);
        row.performClick();
        assertEquals(1, screen.clicked);
        // The long press opens the context menu, which Robolectric shows as an alert dialog.
        // Clicking its only entry sends the item to onContextItemSelected.
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(4, screen.selected.getGroupId());
        // Id 1 is the position of the long-pressed row, which the adapter passed to
        // onCreateContextMenu.
        assertEquals(1, screen.selected.getItemId());
    }
}
