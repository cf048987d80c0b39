/*
 * Drives the bitmap loader's singleton against a local stub server that serves a temporary folder.
 * It checks that one download is later answered from memory and then, once the singleton is
 * cleared, from a file on disk, and that failed downloads report an error and leave no file.
 * Before each test the server is rebuilt and the singleton cleared, and after each test the server
 * is stopped. Answer turns the loader's two callbacks into a latch, so a test can wait for an
 * asynchronous answer or check that the answer came before loadBitmap returned.
 */
package com.zalmevel.eoffice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.zalmevel.eoffice.ActivityUtil;
import com.zalmevel.eoffice.EofficeApplication;
import com.zalmevel.eoffice.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AsyncBitmapLoaderTest {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private StubServer server;

    /** The app's server holds one photo and one file that is no picture. */
    @Before
    public void serverWithPhoto() throws Exception {
        // Reports external storage as mounted, the state the disk-file checks under the device
        // root path run in.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 60x40 picture: the first test checks width 60 after the download and height 40 after
        // the reload from disk.
        MediaStoreProvider.writePicture(served.newFile("photo.jpg"), 60, 40);
        // These bytes are on the server but do not decode as an image, which gives the second
        // error case.
        Files.write(served.newFile("broken.jpg").toPath(), "no picture".getBytes());
        // Serves the folder's files by name, so a request for /photo.jpg gets the picture written
        // above.
        server = new StubServer(served.getRoot(), 0);
        // Clears the singleton so that no bitmap remembered by an earlier test answers this one
        // from memory.
        newProcess();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The loader keeps its memory for the process; a new process starts without it. */
    private static void newProcess() throws Exception {
        // Setting the static field to null by reflection relies on the next getInstance starting a
        // fresh loader, as a restarted process would; files already on disk stay.
        Field instance = AsyncBitmapLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Records whichever callback fires and counts the latch down once; bitmap stays null on error,
     * and error stays false on success.
     */
    static class Answer implements AsyncBitmapLoader.ImageCallBack {
        final CountDownLatch done = new CountDownLatch(1);
        Bitmap bitmap;
        boolean error;

        @Override
        public void imageLoad(Bitmap bitmap, View imageView, ProgressBar progressBar) {
            this.bitmap = bitmap;
            done.countDown();
        }

        @Override
        public void imageLoadError(View imageView, ProgressBar progressBar) {
            error = true;
            done.countDown();
        }

        /**
         * Fails the test if neither callback arrives within 20 seconds instead of hanging, and
         * returns itself so a call can chain into .bitmap or .error.
         */
        Answer await() throws InterruptedException {
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * Passes null for the view and the progress bar, so the loader runs with no UI; photoId is the
     * id the second test expects in the disk file name, as blog_8.jpg for "8".
     */
    private static Answer load(String url, String photoId) {
        Answer answer = new Answer();
        AsyncBitmapLoader.getInstance(EofficeApplication.mApplication).loadBitmap(url, photoId, null, null, answer);
        return answer;
    }

    @Test
    public void downloadsOnceThenServesFromMemoryAndDisk() throws Exception {
        String url = server.getUrl() + "/photo.jpg";
        Bitmap downloaded = load(url, "7").await().bitmap;
        assertEquals(60, downloaded.getWidth());

        // With the server stopped any request would fail, so a bitmap that still arrives must come
        // from a cache.
        server.stop();
        // Answered before loadBitmap returns, so without a request: the same bitmap from memory.
        Answer again = load(url, "7");
        // A count of 0 straight after the call shows the answer was given synchronously.
        assertEquals(0, again.done.getCount());
        assertSame(downloaded, again.bitmap);

        // With the memory copy gone, a synchronous answer that is a new object yet keeps the 40 px
        // height can only come from the file the first download wrote.
        newProcess();
        Answer fromDisk = load(url, "7");
        assertEquals(0, fromDisk.done.getCount());
        assertNotSame(downloaded, fromDisk.bitmap);
        assertEquals(40, fromDisk.bitmap.getHeight());
    }

    @Test
    public void brokenDownloadsCallTheErrorAndLeaveNoFile() throws Exception {
        File photos = new File(ActivityUtil.getDeviceRootPath() + "/photo");
        // missing.jpg is not in the served folder, so the request fails; broken.jpg downloads but
        // cannot decode, and both must end in the error callback with no file left.
        assertTrue(load(server.getUrl() + "/missing.jpg", "8").await().error);
        assertFalse(new File(photos, "blog_8.jpg").exists());
        assertTrue(load(server.getUrl() + "/broken.jpg", "9").await().error);
        assertFalse(new File(photos, "blog_9.jpg").exists());
    }
}
