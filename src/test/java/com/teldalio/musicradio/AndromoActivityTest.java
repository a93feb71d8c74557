/*
 * Robolectric tests of AndromoActivity that use a subclass whose layout is a single blue toolbar.
 * The subclass records the toolbar colour pair it is handed and counts delayed ad loads. A test
 * can also replace its list of parent class names. The checks cover the up button, the timing of
 * the ad load, navigation to the parent, and when a parent counts as reachable.
 */
package com.teldalio.musicradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A station screen whose layout is only a toolbar. */
    public static class Screen extends AndromoActivity {
        /**
         * When set, replaces the parent class names read from resources; null keeps the resource
         * array.
         */
        String[] parents;
        /**
         * Background and foreground colours passed to onToolbarSwatchReady; null until that call.
         */
        int[] swatch;
        int adLoads;

        @Override
        protected void setContentView() {
            LinearLayout root = new LinearLayout(this);
            Toolbar toolbar = new Toolbar(this);
            toolbar.setId(R.id.toolbar);
            toolbar.setBackgroundColor(Color.BLUE);
            root.addView(toolbar);
            setContentView(root);
        }

        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected void onToolbarSwatchReady(int bg, int fg) { swatch = new int[] {bg, fg}; }
        /**
         * Decided by ParentChecker with "material", the same call the last test makes directly.
         */
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
        @Override protected String getActivityTitleForAnalytics() { return "Test"; }

        @Override
        public String[] getParentClassNamesArray() {
            return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        public void onDelayedAdLoad() {
            // The count rises only after the base ad load has returned.
            super.onDelayedAdLoad();
            adLoads++;
        }
    }

    private static Screen start() {
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    @Test
    public void setsUpTheToolbarAndReportsItsColours() {
        Screen screen = start();
        // Runs pending main-looper tasks before the action bar and the swatch are read.
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = screen.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Expects the toolbar's blue as background and -1, which is Color.WHITE, as foreground.
        assertArrayEquals(new int[] {Color.BLUE, -1}, screen.swatch);
    }

    @Test
    public void loadsTheAdAfterTheDelay() {
        Screen screen = start();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling without moving the clock loads no ad; moving it by AD_LOAD_DELAY_MS loads it
        // exactly once.
        assertEquals(0, screen.adLoads);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AndromoActivity.AD_LOAD_DELAY_MS));
        assertEquals(1, screen.adLoads);
    }

    @Test
    public void upOpensTheParentAndFinishes() {
        Screen screen = start();
        // android.R.id.home is the up button; handling it returns true.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent started = shadowOf(screen).getNextStartedActivity();
        // The parent is started with CLEAR_TOP, and the screen then finishes itself.
        assertEquals(LauncherActivity.class.getName(), started.getComponent().getClassName());
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void parentIsReachableOnlyWhenDeclared() {
        Screen screen = start();
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        assertTrue(checker.isReachable(screen, "material"));
        // The application context is not a Screen, so it is not reachable, and neither is a parent
        // class name that doesn't exist.
        assertFalse(checker.isReachable(RuntimeEnvironment.getApplication(), "material"));
        screen.parents = new String[] {"com.teldalio.musicradio.NoSuchActivity"};
        assertFalse(checker.isReachable(screen, "material"));
    }
}
