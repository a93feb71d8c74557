/*
 * Item decoration for a linear RecyclerView that reserves space for the theme's list divider and
 * paints it before items whose view holder allows it. getItemOffsets adds edge padding at the
 * first counted position and the last position, plus room for the divider. onDraw paints the
 * divider into that room for each attached child after the first. View holders opt in through
 * DividerAware.
 */
package com.teldalio.musicradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    /**
     * Used for holders that do not implement DividerAware. It keeps the field default of false.
     */
    private boolean defaultVisible;
    private boolean skipFirst;
    private int padding;
    private int sidePadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{ android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        // With skipFirst set, position 1 rather than 0 counts as the first item for edge padding.
        this.skipFirst=true;
        this.padding = (int) context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        sidePadding = padding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if (vh instanceof DividerAware) {
            return ((DividerAware) vh).isDividerEnabled();
        }

        return defaultVisible;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int left = 0;
        int right = 0;
        // Example, vertical, padding 16, divider 2 px tall, skipFirst set: position 1 gets 16 from
        // this branch, then 16 more plus the divider, for a top offset of 34. The last position
        // gets 16 at the bottom.
        if (position == (skipFirst ? 1 : 0)) {
            left = sidePadding;
            right = 0;
        } else if (position == parent.getAdapter().getItemCount()-1) {
            left = 0;
            right = sidePadding;
        } else {
            left = 0;
            right = 0;
        }
        // Position 0 never gets divider room. In vertical mode the left and right values become
        // the top and bottom offsets.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, (left += padding) + divider.getIntrinsicHeight(), 0, right);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set((left += padding) + divider.getIntrinsicWidth(), 0, right, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, left, 0, right);
            } else {
                outRect.set(left, 0, right, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            // Index 0 is the first attached child, not necessarily adapter position 0, and it
            // never gets a divider here.
            for (int i = 1; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the cast rounds a non-negative translation to the nearest
                    // pixel, so the divider follows items as they animate.
                    final int translationY = (int) (0.5f + child.getTranslationY());
                    // The divider sits in the gap just above the child's top margin.
                    final int top = child.getTop() - lp.topMargin + translationY - height;

                    divider.setBounds(left, top, right, top + height);
                    divider.draw(c);
                }
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translationX = (int) (0.5f + child.getTranslationX());
                    final int left = child.getLeft() - lp.leftMargin + translationX;

                    divider.setBounds(left, top, left + width, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by view holders to turn the divider before their item on or off.
     */
    public static interface DividerAware {
        public boolean isDividerEnabled();
    }
}
