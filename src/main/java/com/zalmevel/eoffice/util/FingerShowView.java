package com.zalmevel.eoffice.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The page of whiteboard mode. The characters written on FingerView arrive as bitmaps in bitmaps
 * and are laid left to right into lines LINE_HEIGHT high; a bitmap that does not fit on the line
 * starts the next one, and a line filled to the edge moves the cursor to the next line. The view
 * lays the page out again on every frame until stopDraw is raised, so undo and "next line" show
 * without being told.
 */
public class FingerShowView extends View {
    /** The height of a line: FingerView scales each character to it. */
    public static final int LINE_HEIGHT = 80;
    private static final long FRAME_DELAY = 100;

    /** The pages of the page arrows, by index 0 to 2. */
    public Map<Integer, List<Bitmap>> pageDatas = new LinkedHashMap<Integer, List<Bitmap>>();
    public int manyCurIndex;
    /** The open page's characters, the list HandWritingActivity and FingerView share. */
    public List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /** Raised while bitmaps is being swapped: the page is then drawn as last laid out. */
    public boolean stopDraw;
    /** Set when the user goes back a page; every layout starts the page afresh, so it needs no more. */
    public boolean isClickToBack;
    /** The page holds more lines than its height has room for. */
    public boolean cannotDraw;
    public boolean isDrawCursor = true;

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private final Paint cursorPaint = new Paint();
    private int xLocation, yLocation, lines;

    public FingerShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cursorPaint.setColor(Color.GRAY);
        cursorPaint.setStrokeWidth(2);
    }

    public void setBitmaps(List<Bitmap> list) {
        if (list != null) {
            bitmaps.clear();
            bitmaps.addAll(list);
        }
    }

    public void setDataBitmaps(List<Bitmap> list) {
        bitmaps = list;
    }

    /**
     * Lays bitmaps out into lines and draws them on white into the page bitmap, with the cursor
     * where the next character goes when isDrawCursor is on.
     */
    public void loop() {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }
        mBitmap.eraseColor(Color.WHITE);
        int x = 0;
        int y = 0;
        lines = 1;
        for (Bitmap bitmap : bitmaps) {
            if (x > 0 && x + bitmap.getWidth() > width) {
                x = 0;
                y += LINE_HEIGHT;
                lines++;
            }
            mCanvas.drawBitmap(bitmap, x, y, null);
            x += bitmap.getWidth();
            if (x >= width) {
                x = 0;
                y += LINE_HEIGHT;
                lines++;
            }
        }
        xLocation = x;
        yLocation = y + LINE_HEIGHT;
        cannotDraw = yLocation > height;
        if (isDrawCursor) {
            mCanvas.drawLine(x + 1, y, x + 1, yLocation, cursorPaint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!stopDraw) {
            loop();
            postInvalidateDelayed(FRAME_DELAY);
        }
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getbitmapWidth() {
        return mBitmap == null ? getWidth() : mBitmap.getWidth();
    }

    /** Where the next character goes on the last line. */
    public int getxLocation() {
        return xLocation;
    }

    /** The bottom of the last line. */
    public int getyLocation() {
        return yLocation;
    }

    /** The lines laid out, the cursor's line included. */
    public int getLines() {
        return lines;
    }
}
