/*
 * Drives two views directly, with no activity. The scrim test swaps the layout's private scrim
 * drawable for one that records its bounds, then draws before and after insets arrive; the divider
 * test lays out a five-row RecyclerView and asks the decoration for each row's offsets.
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the scrim-inset root layout and of the playlist's divider decoration. */
@RunWith(RobolectricTestRunner.class)
public class ScreenViewsTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Records where it is drawn. */
    static class RecordingDrawable extends Drawable {
        final List<Rect> drawn = new ArrayList<>();
        /**
         * Copies the bounds because getBounds() returns the drawable's own Rect, which the next
         * setBounds() for another edge overwrites.
         */
        @Override public void draw(Canvas canvas) { drawn.add(new Rect(getBounds())); }
        /**
         * Alpha, colour filter and opacity play no part in what is recorded.
         */
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    @Test
    public void theScrimCoversTheFourInsetEdgesAndTheInsetsAreConsumed() throws Exception {
        // The insetForeground colour gives the layout a scrim, yet with no insets received it
        // still skips drawing.
        ScrimInsetsLinearLayout layout = new ScrimInsetsLinearLayout(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#44000000").build());
        assertTrue(layout.willNotDraw());
        RecordingDrawable scrim = new RecordingDrawable();
        // The field is private, so reflection is used to replace the scrim built from the
        // attribute with the recorder.
        Field field = ScrimInsetsLinearLayout.class.getDeclaredField("scrim");
        field.setAccessible(true);
        field.set(layout, scrim);
        layout.layout(0, 0, 100, 200);
        layout.draw(new Canvas());
        // Before any insets arrive, drawing the layout never reaches the scrim.
        assertTrue(scrim.drawn.isEmpty());

        // Insets left 10, top 20, right 30 and bottom 40 on a 100 by 200 layout give four strips
        // in order top, bottom, left, right: the bottom strip starts at 200 - 40 = 160, the side
        // strips span 20 to 160, and the right one starts at 100 - 30 = 70. Returning true means
        // the insets are consumed.
        assertTrue(layout.fitSystemWindows(new Rect(10, 20, 30, 40)));
        assertFalse(layout.willNotDraw());
        layout.draw(new Canvas());
        assertEquals(new Rect(0, 0, 100, 20), scrim.drawn.get(0));
        assertEquals(new Rect(0, 160, 100, 200), scrim.drawn.get(1));
        assertEquals(new Rect(0, 20, 10, 160), scrim.drawn.get(2));
        assertEquals(new Rect(70, 20, 100, 160), scrim.drawn.get(3));

        // Without insetForeground the insets are still consumed, but the layout keeps skipping
        // draw.
        ScrimInsetsLinearLayout plain = new ScrimInsetsLinearLayout(app, Robolectric.buildAttributeSet().build());
        assertTrue(plain.fitSystemWindows(new Rect(10, 20, 30, 40)));
        assertTrue(plain.willNotDraw());
    }

    @Test
    public void dividersGoBeforeAllowedRowsButTheFirstAndTheEdgesArePadded() {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public int getItemCount() { return 5; }
            // Position 3 gets a plain holder while the others get PlaylistAdapter's holder, and
            // the plain one is expected to get no offsets at all.
            @Override public int getItemViewType(int position) { return position == 3 ? 1 : 0; }
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new FrameLayout(app);
                // Rows of 10 px let all five fit in the 500 px list, so each is laid out and child
                // i is adapter position i.
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                if (type == 1) return new RecyclerView.ViewHolder(row) { };
                return new PlaylistAdapter.ViewHolder(row);
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 100, 500);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(app, null, LinearLayoutManager.VERTICAL);
        int pad = app.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        int line = app.getTheme().obtainStyledAttributes(new int[] {android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
        // Both must be positive, or the expected offsets would collapse to zero and the rows could
        // not be told apart.
        assertTrue(line > 0 && pad > 0);
        int[][] expected = {
                {0, 0},                  // first row: no divider, no padding
                {pad + pad + line, 0},   // the first padded row: side padding, padding and divider
                {pad + line, 0},         // a middle row: padding and divider
                {0, 0},                  // a row whose holder allows no divider
                {pad + line, pad},       // the last row: side padding at its end
        };
        for (int i = 0; i < 5; i++) {
            Rect out = new Rect();
            // A fresh State is passed on each call; only top and bottom offsets are expected, and
            // left and right stay 0.
            decoration.getItemOffsets(out, list.getChildAt(i), list, new RecyclerView.State());
            assertEquals("row " + i, new Rect(0, expected[i][0], 0, expected[i][1]), out);
        }
    }
}
