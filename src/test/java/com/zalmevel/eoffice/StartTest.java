/*
 * Tests app start-up and the main screen. WelcomeActivity is expected to start MainActivity and
 * finish, and startMain builds each MainActivity from that recorded intent. Tests cover the
 * privacy notice across three launches, the two-press back key, record files stored without plain
 * text, preferences read back through a new SPUtil, and where BaseActivity puts content for a
 * screen that uses the status bar. SPUtil's cached object is cleared before each test.
 */
package com.zalmevel.eoffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Folder that the stub server serves files from; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /** SPUtil keeps its first context for the process; each test is a new app. */
    @Before
    public void newPreferences() throws Exception {
        // Reflection on the private static field named instance; if that field is renamed, this
        // fails with NoSuchFieldException.
        Field instance = SPUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The null receiver works because the field is static.
        instance.set(null, null);
    }

    private MainActivity startMain() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        // The welcome screen must start MainActivity at once and finish itself; the same intent is
        // then used to build MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static boolean back(MainActivity activity) {
        // Calls onKeyDown directly, so the result is the activity's own answer; only a down event
        // is sent.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void launchShowsPrivacyNoticeUntilAgreed() throws Exception {
        Files.write(served.newFile("client.do").toPath(), "<html><body>e-office</body></html>".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server take any free port, which getUrl then reports.
        StubServer server = new StubServer(served.getRoot(), 0);
        String page = server.getUrl() + "/client.do";
        EofficeApplication.mPref.edit().putString("serverAdd", page).commit();
        // Runs the application's onCreate again so that it sees the serverAdd value written just
        // before.
        EofficeApplication.mApplication.onCreate(); // the app starts with the setting in place
        MainActivity first = startMain();
        // Stopping the server does not affect the assertion below, which checks only the URL the
        // WebView was asked to load.
        server.stop();
        assertEquals(page, shadowOf((WebView) first.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(first.showYinsi);
        assertEquals(View.VISIBLE, first.findViewById(R.id.privacy_layout).getVisibility());
        // While the notice is shown, back finishes the screen instead of showing the hint toast.
        back(first);
        assertTrue(first.isFinishing());

        // The first launch ended without agreeing, so the second launch shows the notice again.
        MainActivity second = startMain();
        assertTrue(second.showYinsi);
        second.findViewById(R.id.privacy_agree).performClick();
        assertFalse(second.showYinsi);
        assertEquals(View.GONE, second.findViewById(R.id.privacy_layout).getVisibility());

        // The agreement given on the second launch must be stored, so the third launch starts with
        // the notice hidden.
        MainActivity third = startMain();
        assertFalse(third.showYinsi);
        assertEquals(View.GONE, third.findViewById(R.id.privacy_layout).getVisibility());
        assertTrue(third.findViewById(R.id.webview).getVisibility() == View.VISIBLE);
    }

    @Test
    public void backTwiceMovesTaskToBackAndOnceOnlyHints() {
        // Marks the privacy dialog as shown, so back goes to the exit handling rather than to the
        // notice.
        SPUtil.getInstance(EofficeApplication.mApplication).savePrivacyAlertDialogHasShow(true);
        MainActivity main = startMain();
        // The first press returns true and only shows the toast; the task moves to the back only
        // on the second press.
        assertTrue(back(main));
        assertEquals(main.getString(R.string.click_back_again_to_the_desktop), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void recordsRoundTripEncrypted() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(main.readFileFromDateDir("cfg").isEmpty());
        // Each save appends a record, and reading returns them in order; the record with a newline
        // comes back whole, so records are not split on line breaks.
        assertTrue(main.saveFileToDateDir("cfg", "first record"));
        assertTrue(main.saveFileToDateDir("cfg", "second\nrecord"));
        assertEquals(Arrays.asList("first record", "second\nrecord"), main.readFileFromDateDir("cfg"));
        // The stored file is named "new" plus the given name: "cfg" becomes "newcfg" in the app's
        // files folder.
        File stored = new File(main.getFilesDir(), "newcfg");
        String onDisk = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8);
        assertFalse(onDisk.contains("first record"));
        // "record" occurs in both plain texts, so neither record may appear on disk as written.
        assertFalse(onDisk.contains("record"));
    }

    @Test
    public void settingsSurviveANewPreferencesInstance() {
        Context context = EofficeApplication.mApplication;
        SPUtil.getInstance(context).saveCurrentLanguage("zh_TW");
        SPUtil.getInstance(context).savePrivacyAlertDialogHasShow(true);
        // A new SPUtil rather than getInstance, so the values must be read from storage and not
        // from the object that saved them.
        SPUtil fresh = new SPUtil(context);
        assertEquals("zh_TW", fresh.getCurrentLanguageTag());
        assertTrue(fresh.getPrivacyAlertDialogHasShow());
    }

    /** A screen that lays its content into its own group under the status bar. */
    public static class GroupActivity extends BaseActivity {
        @Override
        public boolean canUseStatueBar() {
            // Returning true takes the status-bar branch of BaseActivity's setContentView that the
            // test below checks.
            return true;
        }
    }

    @Test
    public void contentGoesIntoTheGroupOfAScreenThatHasNoStatusBarView() {
        // Only create runs, so group can be set before any content is laid out.
        GroupActivity screen = Robolectric.buildActivity(GroupActivity.class).create().get();
        // A plain FrameLayout is set as group so the test can look inside it afterwards.
        screen.group = new FrameLayout(screen);
        View content = new View(screen);
        screen.setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        assertSame(content, screen.group.getChildAt(0));
        // The content must not fit system windows, so no status-bar padding is added to it.
        assertFalse(content.getFitsSystemWindows());
    }
}
