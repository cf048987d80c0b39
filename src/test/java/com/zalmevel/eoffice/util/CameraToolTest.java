/*
 * Tests the camera and gallery helper inside a Robolectric activity. Each test starts a pick,
 * reads the launched intent from the shadow activity and plays the other app's part by writing a
 * picture or building a result intent, then feeds that back through onActivityResult. Results are
 * read through getCachePath, which should point at a resized JPEG copy under the device root's
 * image folder, or through getBitmap when caching is off. The tool is a shared instance that
 * @Before sets to crop off and cache on, and a test may change both before it starts a pick.
 */
package com.zalmevel.eoffice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.zalmevel.eoffice.ActivityUtil;
import com.zalmevel.eoffice.MediaStoreProvider;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraToolTest {

    /** The phone's storage; one folder for the process, as CameraTool keeps its path. */
    @ClassRule
    public static TemporaryFolder storage = new TemporaryFolder();

    private Activity activity;
    private CameraTool tool;

    @Before
    public void phoneWithStorage() {
        // External storage points at the class-wide folder, so camera output and gallery files
        // land where the test can read them.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test passes its new activity in, and then reads the tool's launched intents through
        // shadowOf(activity).
        tool = CameraTool.getInstance(activity);
        // Resets the crop and cache options that an earlier test may have changed on the shared
        // instance.
        tool.setCrop(false, 0, 0);
        tool.setCache(true);
    }

    /**
     * Uses thresholds instead of one exact colour, because JPEG encoding shifts pixel values.
     */
    private static boolean isRed(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    @Test
    public void cameraPhotoIsShrunkAndTurnedUpright() throws Exception {
        tool.takePicture(CameraTool.REQUEST_CAMERA_IMAGE);
        // The capture intent must carry EXTRA_OUTPUT, and the test writes the fake photo to that
        // uri as the camera app would.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(CameraTool.REQUEST_CAMERA_IMAGE, camera.requestCode);

        // The camera app writes a 2000x1000 photo, taken with the phone turned, where it was told.
        File photo = storage.newFile();
        MediaStoreProvider.writePicture(photo, 2000, 1000);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // ORIENTATION_ROTATE_90 means the stored image must turn a quarter clockwise to stand
        // upright, so 2000x1000 becomes 1000x2000 before it is shrunk.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        // The data intent is null because the photo is read from the output uri the tool chose,
        // not from the result.
        tool.onActivityResult(CameraTool.REQUEST_CAMERA_IMAGE, Activity.RESULT_OK, null);

        String copy = tool.getCachePath();
        assertTrue(copy, copy.startsWith(ActivityUtil.getDeviceRootPath() + "image/"));
        Bitmap upright = BitmapFactory.decodeFile(copy);
        // 640 across the photo's width, which stands upright after the turn: its left (red) on top.
        assertEquals(320, upright.getWidth());
        assertEquals(640, upright.getHeight());
        // Turning clockwise moves the photo's left edge to the top, so (160,100) near the top is
        // red and (160,540) near the bottom is not.
        assertTrue(isRed(upright.getPixel(160, 100)));
        assertTrue(!isRed(upright.getPixel(160, 540)));
    }

    @Test
    public void galleryPickIsCopiedFromItsMediaStorePath() throws Exception {
        // Installs a fake media store so that the picked content uri resolves to a real file under
        // Pictures.
        MediaStoreProvider media = MediaStoreProvider.install();
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        // 1600x1200 scaled so that its long side is 640 gives 640x480, the size asserted below.
        Uri picked = media.addPicture(pictures, "trip.jpg", 1600, 1200);

        tool.getPictureFromGallery();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // The picker's answer carries the content uri as data, and the request code is taken from
        // the intent that was launched.
        tool.onActivityResult(gallery.requestCode, Activity.RESULT_OK, new Intent().setData(picked));

        String copy = tool.getCachePath();
        assertTrue(copy, copy.startsWith(ActivityUtil.getDeviceRootPath() + "image/") && copy.endsWith(".jpg"));
        Bitmap resized = BitmapFactory.decodeFile(copy);
        assertEquals(640, resized.getWidth());
        assertEquals(480, resized.getHeight());
        // The picked original stays in place, because only a copy is written.
        assertTrue(new File(pictures, "trip.jpg").isFile());
    }

    @Test
    public void cameraPhotoGoesToCropThroughTheProviderAndTheCropIsHandedBackUncached() {
        // Crop to 200x200 with caching off, so the result should be kept only as a bitmap.
        tool.setCrop(true, 200, 200);
        tool.setCache(false);
        tool.takePicture(CameraTool.REQUEST_CAMERA_IMAGE);
        shadowOf(activity).getNextStartedActivityForResult();
        // The result again has no intent; this time the tool must start the crop screen instead of
        // writing a copy.
        tool.onActivityResult(CameraTool.REQUEST_CAMERA_IMAGE, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraTool.REQUEST_CAMERA_CROP_IMAGE, crop.requestCode);
        // The photo reaches the crop app as a content uri with read permission granted, not as a
        // file path.
        assertEquals("content", crop.intent.getData().getScheme());
        assertTrue((crop.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The crop comes back in the "data" extra; the path stays null because caching is off,
        // while getBitmap returns the 200 px wide crop.
        tool.onActivityResult(crop.requestCode, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertNull(tool.getCachePath());
        assertEquals(200, tool.getBitmap().getWidth());
    }

    @Test
    public void cancelledCameraEmptyCropAndPathWithoutExtensionGiveNoCopy() {
        tool.setCrop(true, 200, 200);
        tool.takePicture(CameraTool.REQUEST_CAMERA_IMAGE);
        shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled capture must start nothing, so no crop screen follows.
        tool.onActivityResult(CameraTool.REQUEST_CAMERA_IMAGE, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // a crop app that answers without the "data" extra
        tool.onActivityResult(CameraTool.REQUEST_CAMERA_CROP_IMAGE, Activity.RESULT_OK, new Intent());
        // With no picture to keep, no copy path is set.
        assertNull(tool.getCachePath());

        // a picker whose content path has no extension
        tool.getPictureFromGallery();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // The path ends in 7 with no extension, the case the test expects to produce no copy.
        tool.onActivityResult(gallery.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.pictures/item/7")));
        assertNull(tool.getCachePath());
    }
}
