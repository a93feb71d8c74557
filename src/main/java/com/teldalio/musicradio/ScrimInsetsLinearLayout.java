/*
 * Linear layout that paints a drawable over the system-window insets it receives and leaves the
 * middle clear for its children. It reads the same styleable set as ScrimInsetsFrameLayout and
 * takes the drawable from its first attribute. fitSystemWindows keeps a copy of the insets and
 * requests a redraw, and draw then paints a top band, a bottom band and two side strips between
 * them. Nothing is painted until insets have arrived and a scrim exists.
 */
package com.teldalio.musicradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrim;
    private Rect insets;
    /**
     * Reused for every band, so draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray ta = context.obtainStyledAttributes(attrs,
                AppResourceIds.StyleableAttrs.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (ta==null)
            return;
        scrim = ta.getDrawable(0);
        ta.recycle();
        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }


    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the scrim lies on top of them.
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            final int pos = canvas.save();
            // Translating by the scroll offset keeps the bands fixed to the visible edges when the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            // Example: a 1080 × 1920 view with top inset 63 and bottom inset 126 gets a top band
            // from 0 to 63 and a bottom band from 1794 to 1920. The side strips span 63 to 1794.
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            // Side strips run only between the top and bottom bands, so the corners are not
            // painted twice.
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(pos);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied. Returning true marks them consumed, so they are not passed on to
        // children.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The callback lets an animated drawable request redraws of this view. It is cleared
            // on detach so the drawable keeps no reference to a detached view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public interface InsetsCallback {
    }

    private InsetsCallback insetsCallback;

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
