/*
 * Draws a full-screen overlay in the activity's decor view, with holes over the target views, a
 * ring around the anchor and a hint text under it. show attaches the overlay once and makes it
 * visible. hide only sets it GONE, and redisplay simply calls show. release detaches the overlay
 * and makes any later show return at once. onDraw and onTouchEvent both map views into overlay
 * coordinates through boundsOf, so drawing and hit tests use the same rectangles.
 */
package com.drabedex.android.songsfifty.common;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.drabedex.android.songsfifty.R;

import java.util.List;

/**
 * A guide laid over the whole activity: it dims everything but the target views, rings the
 * anchor view with a hint under it, and goes away on a tap (a tap on the anchor also clicks it).
 */
public class GuideView extends View {

    private final Activity activity;
    private final List<View> targets;
    private final View anchor;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final Rect bounds = new Rect();
    private final int[] location = new int[2];
    private final int[] ownLocation = new int[2];
    /**
     * Set only by release; once true, show does nothing, so a released overlay is never attached
     * again.
     */
    private boolean released;

    public GuideView(Activity activity, List<View> targets, View anchor) {
        super(activity);
        this.activity = activity;
        this.targets = targets;
        this.anchor = anchor;
        // Sizes are given in dp and converted with density: on a density of 3, the ring stroke is
        // 6 px and the text is 48 px.
        float density = getResources().getDisplayMetrics().density;
        maskPaint.setColor(ContextCompat.getColor(activity, R.color.guide_mask));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
        ringPaint.setColor(0xFFFFFFFF);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(16 * density);
        // With RIGHT alignment, the x passed to drawText is where the text ends, so the hint ends
        // at the anchor's right edge.
        textPaint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * Lays the guide over the activity.
     */
    public void show() {
        if (released) {
            return;
        }
        // Attaches only when the overlay has no parent, so calling show again does not add it
        // twice.
        if (getParent() == null) {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        setVisibility(VISIBLE);
        invalidate();
    }

    /**
     * Shows the guide again after hide(), e.g. after a rotation.
     */
    public void redisplay() {
        show();
    }

    public void hide() {
        // Stays attached to the decor, so show can bring it back without adding it again.
        setVisibility(GONE);
    }

    /**
     * Takes the guide off the activity for good.
     */
    public void release() {
        released = true;
        // Guards against a call made while the overlay is not attached.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** The bounds of view in this overlay's coordinates. */
    private void boundsOf(View view, Rect rect) {
        view.getLocationInWindow(location);
        getLocationInWindow(ownLocation);
        // Subtracts the overlay's window position from the view's; e.g. a view at (100, 300) under
        // an overlay at (0, 50) maps to (100, 250).
        int left = location[0] - ownLocation[0];
        int top = location[1] - ownLocation[1];
        rect.set(left, top, left + view.getWidth(), top + view.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        maskPath.reset();
        // Under EVEN_ODD, a target rectangle inside the full rectangle is covered twice and so
        // stays unpainted; where two shown targets overlap, that area is covered three times and
        // is painted.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        for (View target : targets) {
            // A hidden target gets no hole.
            if (target.isShown()) {
                boundsOf(target, bounds);
                maskPath.addRect(bounds.left, bounds.top, bounds.right, bounds.bottom, Path.Direction.CW);
            }
        }
        canvas.drawPath(maskPath, maskPaint);
        if (anchor.isShown()) {
            boundsOf(anchor, bounds);
            // Half the anchor's larger side plus two stroke widths; e.g. an 80×40 anchor with a 6
            // px stroke gives 40 + 12 = 52.
            float radius = Math.max(bounds.width(), bounds.height()) / 2f + ringPaint.getStrokeWidth() * 2;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, ringPaint);
            // The baseline sits 1.5 text sizes below the ring's bottom, so the hint clears the
            // ring.
            canvas.drawText(getResources().getString(R.string.guide_remove_ads), bounds.right,
                    bounds.exactCenterY() + radius + textPaint.getTextSize() * 1.5f, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the release of a tap acts; down and move events are consumed with no effect.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hide();
            if (anchor.isShown()) {
                boundsOf(anchor, bounds);
                // The event coordinates are relative to this view, the same frame boundsOf
                // produces.
                if (bounds.contains((int) event.getX(), (int) event.getY())) {
                    anchor.performClick();
                }
            }
        }
        // Consumes every touch, so views beneath get none while the overlay is shown.
        return true;
    }
}
