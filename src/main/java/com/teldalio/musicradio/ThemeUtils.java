package com.teldalio.musicradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the stations' toolbar theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that a theme attribute references, or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // 0 when the theme doesn't define the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed with the given theme resource. */
    public static Context getThemedContext(Context context, int themeResId) {
        // A new wrapper on each call; the given context keeps its own theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The toolbar theme's text (foreground) colour. */
    public static int getTextColor(Context themedContext) {
        // Black when the theme gives no primary text colour.
        return getColor(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The toolbar theme's accent colour, or the given colour when the theme has none. */
    public static int getAccentColor(Context themedContext, int color) {
        return getColor(themedContext, R.attr.colorAccent, color);
    }

    private static int getColor(Context themedContext, int attr, int fallback) {
        // The one-element array makes index 0 below refer to attr.
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally so the TypedArray is released even if getColor throws.
            a.recycle();
        }
    }
}
