/*
 * Captures handwriting one character at a time and turns each finished character into a line-high
 * bitmap for the whiteboard page. A touch down cancels any pending end-of-character task and
 * starts a new path, moves extend it with smoothed curves, and lifting the pen burns the path into
 * the off-screen pad, widens the character's bounds and schedules endCharacter. When that task
 * runs it crops the pad sideways to the strokes, scales the crop, appends it to the list given to
 * setDataBitmaps and redraws both views.
 */
package com.zalmevel.eoffice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * The writing pad of whiteboard mode. One character is written at a time, in as many strokes as it
 * takes; when the pen has stayed up for CHARACTER_DELAY, the character is cut from the pad to the
 * width of its strokes, scaled to the line height of FingerShowView, appended to the shared list
 * and shown on showView, and the pad is cleared for the next one.
 */
public class FingerView extends View {
    /**
     * Milliseconds the pen must stay up before the strokes so far count as one character; a touch
     * within this time joins the same character.
     */
    private static final long CHARACTER_DELAY = 1000;

    public FingerShowView showView;
    private List<Bitmap> bitmaps;
    private final Paint paint = new Paint();
    private Bitmap pad;
    private Canvas padCanvas;
    private Path path;
    private float lastX, lastY;
    /** The bounds of the strokes of the character being written, while written is set. */
    private final RectF character = new RectF();
    private boolean written;

    private final Runnable endCharacter = new Runnable() {
        @Override
        public void run() {
            // Nothing is cut when no stroke was drawn since the last cut, or before setDataBitmaps
            // supplied a list.
            if (!written || bitmaps == null) {
                return;
            }
            // The bounds are of the path, while the stroke reaches half a pen width beyond it; a
            // margin of one full width covers that.
            float margin = paint.getStrokeWidth();
            int left = Math.max(0, (int) (character.left - margin));
            // The +1 makes up for the int cast flooring right; min and max keep the cut inside the
            // pad.
            int right = Math.min(pad.getWidth(), (int) (character.right + margin) + 1);
            // The cut keeps the pad's full height, so the character's place within the line
            // survives.
            Bitmap cut = Bitmap.createBitmap(pad, left, 0, right - left, pad.getHeight());
            // Width scales with the height, in integer maths: a 120 px wide cut from a 400 px high
            // pad gives 120 * 80 / 400 = 24 px; at least 1 keeps createScaledBitmap valid.
            int width = Math.max(1, (right - left) * FingerShowView.LINE_HEIGHT / pad.getHeight());
            bitmaps.add(Bitmap.createScaledBitmap(cut, width, FingerShowView.LINE_HEIGHT, true));
            // Cleared only after the copy is made, ready for the next character.
            pad.eraseColor(Color.TRANSPARENT);
            written = false;
            invalidate();
            if (showView != null) {
                showView.invalidate();
            }
        }
    };

    public FingerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The pen is taken from FingerMatrix when the view is built; later changes come through
        // setColor and setSize.
        paint.setColor(FingerMatrix.colorValue);
        paint.setStrokeWidth(FingerMatrix.penSizeValue);
    }

    public void setDataBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setSize(int size) {
        paint.setStrokeWidth(size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // A new pad drops any strokes not yet cut, and clearing written makes a pending
            // endCharacter return without cutting.
            pad = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            padCanvas = new Canvas(pad);
            written = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pad != null) {
            canvas.drawBitmap(pad, 0, 0, null);
        }
        if (path != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are refused until the first layout, since strokes need a pad to land on.
        if (pad == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cancelling the pending cut makes this stroke part of the character still being
                // written.
                removeCallbacks(endCharacter);
                path = new Path();
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The last point is the control point and the midpoint is the end, which smooths
                // the line between touch samples.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // Burned in with the pen as set at this moment, so a later colour change leaves it
                // as it is.
                padCanvas.drawPath(path, paint);
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                // The first stroke sets the bounds and each later one widens them by both corners.
                if (written) {
                    character.union(bounds.left, bounds.top);
                    character.union(bounds.right, bounds.bottom);
                } else {
                    character.set(bounds);
                    written = true;
                }
                // With no path, onDraw shows only the pad.
                path = null;
                postDelayed(endCharacter, CHARACTER_DELAY);
                break;
        }
        invalidate();
        return true;
    }
}
