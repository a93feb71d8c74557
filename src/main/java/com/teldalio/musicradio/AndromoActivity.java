package com.teldalio.musicradio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens: toolbar, up navigation to the parent screen, delayed ad load and
 * analytics. Each station fills in the hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Wait before onDelayedAdLoad runs after onCreate, in milliseconds: 1000 ms is one second.
     */
    static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Bound to the looper of the thread that creates the activity, the main thread. onDestroy
     * clears everything posted to it.
     */
    private final Handler handler = new Handler();

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** True: the window's status bar takes the toolbar's background colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Toolbar colours: backgroundColor Color.WHITE = none, foregroundColor -1 = the theme's. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    protected abstract boolean isParentReachable();

    /** True: up goes back to the screen that opened this one instead of the parent. */
    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first, so NetworkState is set up before any station code runs.
        NetworkState.init(this);
        setContentView();
        // After setContentView, because the toolbar is found among the content's views.
        if (isToolbarEnabled()) setUpToolbar();
        // If the activity is destroyed within the delay, onDestroy cancels this and the ad load
        // never runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        }, AD_LOAD_DELAY_MS);
    }

    private void setUpToolbar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) return;
        setSupportActionBar(toolbar);
        // The up arrow shows only when there is a parent screen or the screen is a detail screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        // 0 means the theme gives no toolbar_theme, so the title and up icon keep their colours.
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            toolbar.setTitleTextColor(color);
            Drawable up = toolbar.getNavigationIcon();
            // mutate keeps the tint off other users of the same icon drawable.
            if (up != null) up.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        // after the station's onCreate, which sets up the views the colours go to
        handler.post(new Runnable() {
            @Override
            public void run() {
                Drawable background = toolbar.getBackground();
                // A background that is not a plain colour counts as white, which means no colour.
                int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.WHITE;
                // setStatusBarColor exists only from API 21.
                if (getHandleCustomWindowColor() && color != Color.WHITE && Build.VERSION.SDK_INT >= 21)
                    getWindow().setStatusBarColor(color);
                onToolbarSwatchReady(color, -1);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logScreenView(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Drops the pending ad load and toolbar-colour runnables so they never run on a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The inflater and flag are ignored; the menu is handled as in the base class.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        // A detail screen skips the parent lookup, so finish alone returns to the screen below it.
        String parent = isDetailActivity() ? null : findParent(this);
        if (parent != null)
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // Runs whether or not a parent was found, so up always closes this screen.
        finish();
        return true;
    }

    /** The first of the screen's parent classes that is an activity of this package, or null. */
    private static String findParent(Context context) {
        if (!(context instanceof AndromoActivity)) return null;
        for (String name : ((AndromoActivity) context).getParentClassNamesArray()) {
            try {
                // Throws NameNotFoundException unless the manifest declares this class in the
                // package.
                context.getPackageManager().getActivityInfo(new ComponentName(context, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: try the next one
            }
        }
        // Also null for a context that is not an AndromoActivity, or for an empty parent list.
        return null;
    }

    /** Tells whether a station can navigate up to its parent screen. */
    public static class ParentChecker {
        /** The theme ("material", the only one the stations pass) does not change the answer. */
        public boolean isReachable(Context context, String theme) {
            return findParent(context) != null;
        }
    }
}
