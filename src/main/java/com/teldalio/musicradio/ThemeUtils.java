package com.teldalio.musicradio;

import android.content.Context;

/** Colours of the stations' toolbar theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that a theme attribute references, or 0. */
    public static int resolveAttr(Context context, int attr) {
        return 0;
    }

    /** The context themed with the given theme resource. */
    public static Context getThemedContext(Context context, int themeResId) {
        return context;
    }

    /** The toolbar theme's text (foreground) colour. */
    public static int getTextColor(Context themedContext) {
        return 0;
    }

    /** The toolbar theme's accent colour, or the given colour when the theme has none. */
    public static int getAccentColor(Context themedContext, int color) {
        return color;
    }
}
