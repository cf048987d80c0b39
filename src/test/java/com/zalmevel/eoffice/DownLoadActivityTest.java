/*
 * Robolectric tests for the attachment download screen. A StubServer serves seeded random bytes
 * from a temporary folder, and each test starts the screen with an intent naming the URL, the file
 * name and a sign flag. The test then runs the main looper until the download thread's posted
 * results show. The tests check the progress text, the saved file, the viewer or office intent the
 * screen starts, the toasts on a refused connection or a missing app, and the result the screen
 * hands back after the office app returns.
 */
package com.zalmevel.eoffice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownLoadActivityTest {

    /**
     * Folder the server serves from; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private StubServer server;
    /**
     * Each value the progress text takes, in order, recorded by the watcher that open adds.
     */
    private final List<String> progress = new ArrayList<>();

    /** A phone with its storage card in: FileManager saves under the card's app folder. */
    @Before
    public void startServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 is passed, so tests read the address back from getUrl rather than using a fixed
        // one.
        server = new StubServer(served.getRoot(), 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private byte[] serve(String name) throws Exception {
        // 300 KiB of random bytes from seed 7: the same bytes on every run, and compared whole
        // with the saved copy.
        byte[] data = new byte[300 * 1024];
        new Random(7).nextBytes(data);
        Files.write(new File(served.getRoot(), name).toPath(), data);
        return data;
    }

    /**
     * Builds the intent the screen reads: URL, file name, sign flag and theme colour; sign may be
     * null.
     */
    private DownLoadActivity open(String url, String name, String sign) {
        return open(new Intent(EofficeApplication.mApplication, DownLoadActivity.class)
                .putExtra("downLoadUrl", url).putExtra("name", name)
                .putExtra("sign", sign).putExtra("themeColor", "#2e7d32"));
    }

    /** Starts the screen with intent; progress records what the progress text shows. */
    private DownLoadActivity open(Intent intent) {
        ActivityController<DownLoadActivity> controller = Robolectric.buildActivity(DownLoadActivity.class, intent).create();
        ((TextView) controller.get().findViewById(R.id.progress_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });
        return controller.start().postCreate(null).resume().visible().get();
    }

    /** Runs the main thread's messages until done holds, as the download thread posts them. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The limit is 20 seconds of wall time. Each pass sleeps 10 ms to let the download thread
        // work, then runs whatever it has posted to the main looper.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadShowsProgressThenOpensFileInViewerThroughFileProvider() throws Exception {
        byte[] data = serve("notice.pdf");
        // the page's link to the attachment, as the WebView hands it on
        MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fires the WebView's download listener as a click on the link would; MainActivity answers
        // by starting DownLoadActivity, and that intent is reused below.
        shadowOf((WebView) page.findViewById(R.id.webview)).getDownloadListener().onDownloadStart(
                server.getUrl() + "/notice.pdf", "", "attachment; filename=\"notice.pdf\"", "application/pdf", data.length);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals("notice.pdf", started.getStringExtra("name"));
        DownLoadActivity activity = open(started);
        ShadowActivity shadow = shadowOf(activity);
        // Waiting with peek leaves the started intent in the queue for the get further down.
        idleUntil(() -> shadow.peekNextStartedActivity() != null);

        assertTrue(progress.size() > 1);
        // The last text is 100.0, so the progress reached the whole file.
        assertEquals("100.0", progress.get(progress.size() - 1));
        Intent viewer = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer is granted read access to the content URI; without this flag it could not
        // open the file behind it.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = viewer.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.zalmevel.eoffice.fileProvider", uri.getAuthority());
        // The URI path is the FileProvider's name for the saved file; the file itself is checked
        // byte for byte on the next line.
        assertEquals("/eoffice/cache/files/notice.pdf", uri.getPath());
        assertArrayEquals(data, Files.readAllBytes(new File(FileManager.getSaveFilePath(), "notice.pdf").toPath()));

        // The open button starts the same viewer on the same URI again.
        activity.findViewById(R.id.open).performClick();
        assertEquals(uri, shadow.getNextStartedActivity().getData());
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedConnectionToastsAndOpenDoesNothing() throws Exception {
        String url = server.getUrl() + "/notice.pdf";
        // Stopping the server before the screen opens makes the connection fail; the @After stop
        // then runs on a server that is already stopped.
        server.stop();
        DownLoadActivity activity = open(url, "notice.pdf", null);
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("网络异常，下载中断", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.open).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No partial file is left behind after the failure.
        assertFalse(new File(FileManager.getSaveFilePath(), "notice.pdf").exists());
    }

    @Test
    public void openWithNoAppForTheFileToastsAgain() throws Exception {
        serve("notice.pdf");
        // signing is on, but no signing PDF viewer is installed
        EofficeApplication.mPref.edit().putString("open_mobile_sign", "1").commit();
        // With checkActivities on, startActivity throws when no activity resolves the intent, as
        // it would on a phone with no matching app.
        shadowOf(EofficeApplication.mApplication).checkActivities(true);
        DownLoadActivity activity = open(server.getUrl() + "/notice.pdf", "notice.pdf", "0");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        activity.findViewById(R.id.open).performClick();
        // The first toast is the one that ended the wait above; the open button shows the second.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("您的手机里未安装相关应用，暂时无法打开此文件", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void officeAppOpensSignedDocumentAndItsResultHandsPathBack() throws Exception {
        serve("minutes.docx");
        EofficeApplication.mPref.edit().putString("open_mobile_sign", "1").commit();
        PackageInfo office = new PackageInfo();
        office.packageName = "com.yozo.office";
        // Only the package is installed; checkActivities is off here, so starting that component
        // needs no registered activity.
        shadowOf(EofficeApplication.mApplication.getPackageManager()).installPackage(office);
        DownLoadActivity activity = open(server.getUrl() + "/minutes.docx", "minutes.docx", "1");
        ShadowActivity shadow = shadowOf(activity);
        idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(226, started.requestCode);
        assertEquals("com.yozo.AppFrameActivity", started.intent.getComponent().getClassName());
        String path = started.intent.getStringExtra("File_Path");
        assertEquals(new File(FileManager.getSaveFilePath(), "minutes.docx").getAbsolutePath(), path);
        assertEquals(2, started.intent.getIntExtra("Start_Type", -1));

        // Even a cancelled result from the office app makes the screen hand the file path back and
        // finish.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(5566, shadow.getResultCode());
        assertEquals(path, shadow.getResultIntent().getStringExtra("officePath"));
        assertTrue(activity.isFinishing());
    }
}
