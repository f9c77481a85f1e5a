/*
 * Draws a circular progress indicator whose sizes scale with display density. The constructor sets
 * up three anti-aliased paints. setProgress clamps the value and asks for a redraw, onMeasure
 * picks a 30dp default, and onDraw fits the ring into the largest centred square on every draw.
 * After construction only progress and the reused ring bounds change.
 */
package com.drabedex.android.songsfifty.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.drabedex.android.songsfifty.R;

/**
 * A ring that fills clockwise from the top with the progress (0-100) and shows it as a percentage
 * in the middle.
 */
public class DonutProgress extends View {

    /**
     * Full scale for the sweep, which is 360 * progress / MAX degrees; the label prints progress
     * itself followed by "%".
     */
    private static final int MAX = 100;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    /**
     * Pixels per dp, read once so the stroke widths and the default size scale with the screen.
     */
    private final float density;
    private int progress;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(ContextCompat.getColor(context, R.color.donut_unfinished));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3 * density);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.donut_finished));
        textPaint.setColor(ContextCompat.getColor(context, R.color.donut_finished));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Values outside 0-100 are drawn as 0 or 100.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        // invalidate schedules onDraw so the new value shows; no relayout is needed because the
        // measured size does not depend on progress.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps this default unless the parent's spec fixes the size or caps it lower;
        // at density 2 the default is 60px.
        int defaultSize = (int) (30 * density);
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec),
                resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the whole stroke inside the view; a 3dp stroke at
        // density 2 gives an inset of 3px.
        float inset = ringPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        // The square is centred along the longer side: for a 200x100 view at density 2, size is
        // 100, left 53 and top 3, so the bounds run 53..147 by 3..97.
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        ringBounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawOval(ringBounds, ringPaint);
        // The float factor avoids integer truncation; progress 25 sweeps 90 degrees starting at
        // -90.
        canvas.drawArc(ringBounds, -90, 360f * progress / MAX, false, arcPaint);
        textPaint.setTextSize(size / 4);
        // Ascent is negative, so subtracting the mean of ascent and descent moves the baseline
        // down by half the glyph height and centres the text vertically.
        float baseline = ringBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(progress + "%", ringBounds.centerX(), baseline, textPaint);
    }
}
