/*
 * Tests the two-screen picture picker under Robolectric. A media store is filled with two folders,
 * and the bucket screen is started on it. A tap on its first grid cell yields the intent that
 * starts the picture grid screen, which each test builds by hand. Tests tap cells, then check the
 * confirm label's count, the paths left in Bimp.selectedMap, the refusal of a pick past nine, and
 * the height of cells whose pictures differ in shape.
 */
package com.zalmevel.eoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmevel.eoffice.util.Bimp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectPictureTest {

    /**
     * Absolute paths of the ten Camera pictures, in the order they were added; tests compare
     * selected keys against these, which checks both the paths and their order.
     */
    private final List<String> camera = new ArrayList<>();
    private ActivityController<SelectPictureBucketActivity> bucketController;
    private SelectPictureBucketActivity bucketScreen;

    /** Two buckets on the phone: Camera with ten pictures, Screenshots with one. */
    @Before
    public void phoneWithTwoBuckets() throws Exception {
        // Picks are read through static members (Bimp.selectedMap,
        // SelectPictureBucketActivity.selectBitmapMap), so Bimp's data is emptied before the media
        // store is filled for this test.
        Bimp.clearDatas();
        MediaStoreProvider media = MediaStoreProvider.install();
        File root = Environment.getExternalStorageDirectory();
        for (int i = 0; i < 10; i++) {
            File dir = new File(root, "DCIM/Camera");
            media.addPicture(dir, "IMG_" + i + ".jpg", 40, 30);
            // The path is rebuilt from the same folder and name that were added, so the list
            // matches what the screens report.
            camera.add(new File(dir, "IMG_" + i + ".jpg").getAbsolutePath());
        }
        media.addPicture(new File(root, "Pictures/Screenshots"), "shot.jpg", 30, 40);
        // setup runs create, start and resume, so the bucket grid is filled from the media store
        // by the time the next line runs.
        bucketController = Robolectric.buildActivity(SelectPictureBucketActivity.class).setup();
        bucketScreen = bucketController.get();
    }

    /** Taps the Camera bucket and opens the screen it starts. */
    private SelectPictureActivity openCameraBucket() {
        GridView buckets = bucketScreen.findViewById(R.id.blog_image_bucket_gridview);
        // One entry per folder; the Camera folder must be the first cell, because the click below
        // uses position 0.
        assertEquals(2, buckets.getAdapter().getCount());
        buckets.performItemClick(buckets.getChildAt(0), 0, 0);
        // Robolectric records started activities instead of launching them, so the grid screen is
        // built from this recorded intent.
        Intent next = shadowOf(bucketScreen).getNextStartedActivity();
        assertEquals("Camera", next.getStringExtra("Title"));
        // Pausing the bucket screen here lets a later test resume it through a real pause and
        // resume cycle.
        bucketController.pause();
        SelectPictureActivity screen = Robolectric.buildActivity(SelectPictureActivity.class, next).setup().get();
        // Runs work posted to the main looper during setup before any cell is read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void tap(SelectPictureActivity screen, int position) {
        GridView grid = screen.findViewById(R.id.blog_image_grid_gridview);
        // getChildAt counts only visible cells, so the adapter position is shifted by the first
        // visible one; the click goes to the cell's image view, not to the cell.
        grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.image).performClick();
    }

    @Test
    public void pickTwoAndConfirm() {
        SelectPictureActivity screen = openCameraBucket();
        tap(screen, 0);
        tap(screen, 2);
        TextView ok = screen.findViewById(R.id.blog_image_grid_tv_ok);
        // The confirm label carries the count in brackets: two taps give the sure string followed
        // by "(2)".
        assertEquals(screen.getString(R.string.sure) + "(2)", ok.getText().toString());
        ok.performClick();
        // Comparing a list rather than a set also checks order: position 0 must come before
        // position 2.
        assertEquals(Arrays.asList(camera.get(0), camera.get(2)), new ArrayList<>(Bimp.selectedMap.keySet()));
        assertTrue(screen.isFinishing());
        // Confirming on the grid screen is expected to close the bucket screen too.
        assertTrue(bucketScreen.isFinishing());
    }

    @Test
    public void tenthPickIsRefused() {
        SelectPictureActivity screen = openCameraBucket();
        // Ten taps against a limit of nine; only the last tap, position 9, is expected to be
        // refused.
        for (int i = 0; i < 10; i++) {
            tap(screen, i);
        }
        // Drains the main looper so a toast posted by the refused tap is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(screen.getString(R.string.most_select_how_much_pic), 9), ShadowToast.getTextOfLatestToast());
        // The strip of selected thumbnails has one child per accepted pick, so nine here.
        assertEquals(9, ((LinearLayout) screen.findViewById(R.id.blog_image_grid_ll_selectedLayout)).getChildCount());
        assertFalse(SelectPictureBucketActivity.selectBitmapMap.containsKey(camera.get(9)));
    }

    @Test
    public void backKeepsPicksForTheBucketScreen() {
        SelectPictureActivity screen = openCameraBucket();
        tap(screen, 1);
        // Back on the grid screen must empty Bimp.selectedMap while the pick is still shown once
        // the bucket screen resumes.
        screen.findViewById(R.id.back).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(Bimp.selectedMap.isEmpty());
        // Resuming the bucket screen is what brings the carried-over pick into its own selected
        // strip.
        bucketController.resume();
        assertEquals(1, ((LinearLayout) bucketScreen.findViewById(R.id.blog_image_grid_ll_selectedLayout)).getChildCount());
        bucketScreen.findViewById(R.id.blog_image_grid_tv_ok).performClick();
        assertEquals(Arrays.asList(camera.get(1)), new ArrayList<>(Bimp.selectedMap.keySet()));
        assertTrue(bucketScreen.isFinishing());
    }

    @Test
    public void cellsOfPicturesOfDifferentSizesAreEquallyHigh() throws Exception {
        // Three different shapes are written before the grid opens: 256x128 is wide, 1080x1080 is
        // square and 300x900 is tall.
        MediaStoreProvider.writePicture(new File(camera.get(0)), 256, 128);
        MediaStoreProvider.writePicture(new File(camera.get(1)), 1080, 1080);
        MediaStoreProvider.writePicture(new File(camera.get(2)), 300, 900);
        SelectPictureActivity screen = openCameraBucket();
        GridView grid = screen.findViewById(R.id.blog_image_grid_gridview);
        // the pictures load on their own thread
        for (int i = 0; i < 500 && IntStream.range(0, 3).anyMatch(
                position -> ((ImageView) grid.getChildAt(position).findViewById(R.id.image)).getDrawable() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Heights are read only after the drawables are set, so a cell that took its picture's
        // shape would differ here.
        int height = grid.getChildAt(0).getHeight();
        assertTrue(height > 0);
        for (int position = 1; position < 3; position++) {
            assertEquals(height, grid.getChildAt(position).getHeight());
        }
        // the picked-state tint still covers the picture
        assertEquals(grid.getChildAt(0).findViewById(R.id.image).getHeight(),
                grid.getChildAt(0).findViewById(R.id.item_image_grid_text).getHeight());
    }
}
