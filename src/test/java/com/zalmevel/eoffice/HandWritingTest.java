/*
 * Robolectric tests, with native graphics so that bitmaps hold real pixels, for the handwriting
 * screen's two modes. In free writing, strokes go onto pages of graffitiView and are saved as the
 * inked strips of the pages stacked into one PNG. On the whiteboard, each character drawn on
 * fingerView is cut out after a pause and laid into lines on showView. Helpers open the screen,
 * draw a frame after each click so views that change when drawn are brought up to date, and feed
 * strokes in as motion events.
 */
package com.zalmevel.eoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalmevel.eoffice.util.FingerMatrix;
import com.zalmevel.eoffice.util.FingerShowView;
import com.zalmevel.eoffice.util.HandSighManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HandWritingTest {

    /** A phone with its storage mounted; the manager keeps strokes for the process, each test is a new app. */
    @Before
    public void newPhone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HandSighManager.instance = null;
    }

    private static HandWritingActivity open() {
        HandWritingActivity activity = Robolectric.buildActivity(HandWritingActivity.class).setup().get();
        frame(activity);
        return activity;
    }

    /** Robolectric lays views out but shows no frames: draw one as the screen would. */
    private static void frame(Activity activity) {
        // Idling first lets posted layout and view work run before the frame is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; drawing into it runs the onDraw of each
        // view.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        frame(activity);
    }

    /** A finger put down on the first point, moved through the others and lifted on the last. */
    private static void stroke(View view, float... xy) {
        // All events share this down time; event i is stamped i ms after it, so times rise along
        // the stroke.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // Example: 8 values give 4 points, with i=0 DOWN, i=2 and i=4 MOVE, and i=6 (length −
            // 2) UP. With only 2 values the single point is DOWN and no UP is sent.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** A character on the pad, then the pause that ends it. */
    private static void character(HandWritingActivity activity) {
        // Four points, from (20,20) down to (60,140).
        stroke(activity.fingerView, 20, 20, 20, 60, 60, 100, 60, 140);
        // 1100 ms of looper time goes past the pause that closes the character; idleFor moves the
        // main looper's clock forward and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        frame(activity);
    }

    /**
     * Whiteboard mode with one character on page 1, then a turn to page 2 and one character there.
     */
    private static HandWritingActivity twoWhiteboardPages() {
        HandWritingActivity activity = open();
        click(activity, R.id.paint_writeboard);
        character(activity);
        click(activity, R.id.toright);
        character(activity);
        return activity;
    }

    private static File saved() {
        // Where free writing saves its picture; conversation mode saves in the same folder under a
        // numbered name.
        return new File(ActivityUtil.getDeviceRootPath() + "/image/handwriting.png");
    }

    @Test
    public void writingModeSavesThePagesStacked() {
        HandWritingActivity activity = open();
        TextView title = activity.findViewById(R.id.title);
        assertEquals("1/3", title.getText().toString());
        // page 1: the stroke reaches from y 40 to 65, so its strip is 45 px high with 10 px above and below
        stroke(activity.graffitiView, 50, 40, 50, 90, 50, 140);
        click(activity, R.id.toright);
        assertEquals("2/3", title.getText().toString());
        // Turning the page leaves graffitiView with an empty stroke list for the new page.
        assertTrue(activity.graffitiView.mPaintList.isEmpty());
        // page 2: from y 200 to 230, a strip of 50 px below the first
        stroke(activity.graffitiView, 30, 200, 30, 260, 30, 300);
        click(activity, R.id.save);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Bitmap picture = BitmapFactory.decodeFile(saved().getPath());
        // The picture spans the view's full width, and its height is the two strips added
        // together, 45 + 50, with nothing between them.
        assertEquals(activity.graffitiView.getWidth(), picture.getWidth());
        assertEquals(45 + 50, picture.getHeight());
        int ink = picture.getPixel(50, 20);
        // A pixel inside page 1's strip is ink: red above 200 and green below 80.
        assertTrue(Color.red(ink) > 200 && Color.green(ink) < 80);
        int paper = picture.getPixel(200, 50);
        // A pixel away from both strokes is near white, so the background is painted white rather
        // than left transparent, which would decode with red 0.
        assertTrue(Color.red(paper) > 240 && Color.green(paper) > 240 && Color.blue(paper) > 240);
    }

    @Test
    public void onePageInAConversationIsCutToItsStrokesUnderANewName() {
        // IsConversationTag makes the screen save a single page cut to the bounds of its strokes.
        Intent intent = new Intent().putExtra("IsConversationTag", true);
        HandWritingActivity activity = Robolectric.buildActivity(HandWritingActivity.class, intent).setup().get();
        frame(activity);
        stroke(activity.graffitiView, 50, 40, 50, 90, 50, 140);
        click(activity, R.id.save);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Nothing is written as handwriting.png; the only file in that folder has a name made of
        // digits.
        assertFalse(saved().exists());
        File[] files = saved().getParentFile().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("\\d+\\.png"));
        Bitmap picture = BitmapFactory.decodeFile(files[0].getPath());
        // x 50 and y 40 to 65, 10 px around
        assertEquals(20, picture.getWidth());
        assertEquals(45, picture.getHeight());
        // Saving in this mode also leaves the manager empty.
        assertTrue(HandSighManager.getInstance().isEmpty());
    }

    @Test
    public void undoRemovesTheLastStroke() {
        HandWritingActivity activity = open();
        stroke(activity.graffitiView, 50, 40, 50, 90, 50, 140);
        stroke(activity.graffitiView, 100, 40, 100, 90, 100, 140);
        assertEquals(2, activity.graffitiView.mPaintList.size());
        // Undo drops the later stroke; the one kept has its left edge at x 50, which is the first
        // stroke.
        click(activity, R.id.paint_undo);
        assertEquals(1, activity.graffitiView.mPaintList.size());
        RectF kept = new RectF();
        activity.graffitiView.mPaintList.get(0).path.computeBounds(kept, true);
        assertEquals(50f, kept.left, 0f);
    }

    @Test
    public void colourIsKeptAfterReopening() {
        HandWritingActivity first = open();
        // Opens the colour panel, picks color_5, then leaves with back, which sets no result.
        click(first, R.id.paint_color);
        click(first, R.id.color_5);
        click(first, R.id.back);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(first).getResultCode());
        assertTrue(first.isFinishing());

        // The shared colour is set to red before reopening, so the check below shows the choice
        // comes back because color_5 was kept, not from a static value left over.
        FingerMatrix.colorValue = Color.RED;
        HandWritingActivity again = open();
        RadioGroup colours = again.findViewById(R.id.select_pen_color);
        assertEquals(R.id.color_5, colours.getCheckedRadioButtonId());
        stroke(again.graffitiView, 50, 40, 50, 90, 50, 140);
        // color_5 draws in rgb(0, 100, 200).
        assertEquals(Color.rgb(0, 100, 200), again.graffitiView.mPaintList.get(0).paint.getColor());
    }

    @Test
    public void whiteboardLaysCharactersIntoLinesAndSaves() {
        HandWritingActivity activity = open();
        click(activity, R.id.paint_writeboard);
        FingerShowView page = activity.showView;
        character(activity);
        character(activity);
        assertEquals(2, page.bitmaps.size());
        assertEquals(1, page.getLines());
        int lineHeight = FingerShowView.LINE_HEIGHT;
        assertEquals(lineHeight, page.bitmaps.get(1).getHeight());
        assertEquals(page.bitmaps.get(0).getWidth() + page.bitmaps.get(1).getWidth(), page.getxLocation());

        click(activity, R.id.paint_nextwrap);
        assertEquals(2, page.getLines());
        assertEquals(0, page.getxLocation());
        character(activity);
        // Three characters give 4 bitmaps here, so the wrap adds an entry of its own.
        assertEquals(4, page.bitmaps.size());
        assertEquals(2, page.getLines());

        click(activity, R.id.save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap picture = BitmapFactory.decodeFile(saved().getPath());
        assertEquals(page.getWidth(), picture.getWidth());
        // The saved whiteboard is the page's width by the lines used, 2 × LINE_HEIGHT, not the
        // page's full height.
        assertEquals(2 * lineHeight, picture.getHeight());
    }

    @Test
    public void clearedWhiteboardPagesComeBackEmpty() {
        HandWritingActivity activity = twoWhiteboardPages();
        // Clear empties every page: going back to page 1 (index 0) finds no bitmaps there either.
        click(activity, R.id.paint_clear);
        click(activity, R.id.toleft);
        assertEquals(0, activity.showView.manyCurIndex);
        assertTrue(activity.showView.bitmaps.isEmpty());
    }

    @Test
    public void whiteboardOpensAgainAfterTwoPagesWereSaved() {
        HandWritingActivity first = twoWhiteboardPages();
        click(first, R.id.save);
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());

        // A new screen after the save starts with an empty page 2 on the whiteboard, so saved
        // pages do not come back.
        HandWritingActivity again = open();
        click(again, R.id.paint_writeboard);
        click(again, R.id.toright);
        assertTrue(again.showView.bitmaps.isEmpty());
    }

    @Test
    public void fullPageRefusesToSave() {
        HandWritingActivity activity = open();
        click(activity, R.id.paint_writeboard);
        character(activity);
        for (int line = 0; line * FingerShowView.LINE_HEIGHT <= activity.showView.getHeight(); line++) {
            click(activity, R.id.paint_nextwrap);
        }
        assertTrue(activity.showView.cannotDraw);
        click(activity, R.id.save);
        // Saving a full page shows the save-failure text and the out-of-words text joined by a
        // colon, and the screen stays open.
        assertEquals(activity.getString(R.string.save_failure) + ":" + activity.getString(R.string.out_of_words),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(saved().exists());
        // the user turns to the next page and back: the full page is still there
        int written = activity.showView.bitmaps.size();
        click(activity, R.id.toright);
        click(activity, R.id.toleft);
        assertEquals(written, activity.showView.bitmaps.size());
    }

    @Test
    public void saveWithNothingWrittenSetsNoResult() {
        HandWritingActivity activity = open();
        click(activity, R.id.save);
        assertTrue(activity.isFinishing());
        // With nothing written the screen still finishes but sets no result, so the activity's
        // default RESULT_CANCELED remains.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(saved().exists());
    }
}
