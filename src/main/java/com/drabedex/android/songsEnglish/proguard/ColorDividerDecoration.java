/*
 * Reserves a gap under each row and paints the line into it. getItemOffsets makes the space and
 * onDraw fills it, and both ask hasDivider, so the gap and the line match.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a line of the given colour and height (px) under each row of a vertical list, inset by
 * paddingLeft and paddingRight; with drawLastItem false the last row gets none.
 */
public class ColorDividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height;
    private final int paddingLeft;
    private final int paddingRight;
    private final boolean drawLastItem;

    public ColorDividerDecoration(int color, int height, int paddingLeft, int paddingRight) {
        this(color, height, paddingLeft, paddingRight, true);
    }

    public ColorDividerDecoration(int color, int height, int paddingLeft, int paddingRight,
                                  boolean drawLastItem) {
        paint.setColor(color);
        this.height = height;
        this.paddingLeft = paddingLeft;
        this.paddingRight = paddingRight;
        this.drawLastItem = drawLastItem;
    }

    private boolean hasDivider(View child, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(child);
        // With 5 items the last position is 4, and 4 < 4 fails, so only the last row goes without.
        // A child with no adapter position (-1) still gets a divider.
        return drawLastItem || position < state.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(view, parent, state) ? height : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + paddingLeft;
        // The insets are applied inside the list's own padding on both sides.
        int right = parent.getWidth() - parent.getPaddingRight() - paddingRight;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding the bottom margin puts the line below the row's full extent, and adding the
            // translation makes it follow a row while it animates.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
