/*
 * Text view that keeps its marquee running without real focus. It always reports itself focused
 * and forwards focus changes to TextView only when focus is gained, so losing view or window focus
 * never reaches the base class.
 */
package com.teldalio.musicradio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    // Automatic scrolling text that always scrolls by default (no need for actually focusing)

    public ScrollingTextView(Context context) {
        super(context);
    }
    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // make sure it is always focused
    public boolean isFocused() {
        return true;
    }
    /**
     * A loss of focus is swallowed here, so TextView never handles it.
     */
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
