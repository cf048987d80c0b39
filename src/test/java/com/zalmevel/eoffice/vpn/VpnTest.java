/*
 * Runs the VPN login and password-change screens against the stub gateway and asserts on shared
 * preferences, toasts, dialogs, which screens finish, and the SDK's log file. Before each test the
 * SDK manager and logger are cleared by reflection and the phone-state permission is granted. Most
 * steps finish by idling the main looper once; the password screen is instead polled with short
 * sleeps until a condition holds. Preferences persist through a test, so later steps see what
 * earlier logins stored.
 */
package com.zalmevel.eoffice.vpn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.ssl.GarsadexAuthManager;
import com.garsadex.ssl.service.utils.logger.Log;
import com.zalmevel.eoffice.ActivityUtil;
import com.zalmevel.eoffice.EofficeApplication;
import com.zalmevel.eoffice.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {

    /** The gateway and accounts of stubs/com/garsadex/ssl/gateway-accounts.txt. */
    private static final String GATEWAY = "vpn.zalmevel.test";
    private static final String PASSWORD = "Zs@2025vpn";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The SDK's manager and its file logger keep their state for the process; each test is a new app. */
    @Before
    public void newSdk() throws Exception {
        // Nulling the singleton relies on the next use building a new manager, so no session
        // carries over from an earlier test.
        setStatic(GarsadexAuthManager.class, "instance", null);
        // The logger's context and file are cleared too, so each test opens the log file afresh.
        setStatic(Log.class, "mContext", null);
        setStatic(Log.class, "mLogFile", null);
        // The permission is granted by default; one test denies it again to see the screen ask for
        // it and close.
        shadowOf(EofficeApplication.mApplication).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Passing null as the target works only for static fields; an instance field would throw here.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * start-up checks have run.
     */
    private static VPNLoginActivity openLogin() {
        return Robolectric.buildActivity(VPNLoginActivity.class).setup().get();
    }

    /** Types the three fields and taps login; the gateway's answer waits on the main looper. */
    private static VPNLoginActivity tapLogin(String address, String user, String password) {
        VPNLoginActivity login = openLogin();
        type(login, R.id.vpn_ip, address);
        type(login, R.id.vpn_name, user);
        type(login, R.id.vpn_password, password);
        login.findViewById(R.id.vpn_login).performClick();
        return login;
    }

    /**
     * Idles the main looper once, so the gateway's answer has been handled by the time this
     * returns.
     */
    private static VPNLoginActivity login(String user, String password) {
        VPNLoginActivity login = tapLogin(GATEWAY, user, password);
        shadowOf(getMainLooper()).idle();
        return login;
    }

    /**
     * The isModifyVpnPass extra is the same one the online login screen puts on the intent it
     * starts.
     */
    private static ModifyPasswordActivity openModifyPassword() {
        Intent intent = new Intent(EofficeApplication.mApplication, ModifyPasswordActivity.class)
                .putExtra("isModifyVpnPass", true);
        return Robolectric.buildActivity(ModifyPasswordActivity.class, intent).setup().get();
    }

    /**
     * Tries up to 1000 rounds of 10 ms, about ten seconds, idling the looper each round so posted
     * results get handled; the last assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The saved value differs from the typed password, yet this helper's result equals it, so
     * comparisons can use plain text.
     */
    private static String storedPassword() throws Exception {
        return ActivityUtil.getDesString(EofficeApplication.mPref.getString("vpnpassword", ""));
    }

    /** What a person reads off the picture code: the text the picture draws. */
    private static String codeShown(ImageView picture) {
        // Draws onto a recording shadow canvas and takes the last text event, so the code must be
        // the final text the drawable draws.
        Canvas canvas = new Canvas();
        picture.getDrawable().draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        return drawn.getDrawnTextEvent(drawn.getTextHistoryCount() - 1).text;
    }

    @Test
    public void loginStoresSettingsReopensOnLogoutPanelAndLogsToFile() throws Exception {
        VPNLoginActivity login = tapLogin(GATEWAY, "zhangsan", PASSWORD);
        // The loading dialog is still open right after the tap because the answer waits on the
        // looper; idling the looper delivers it and closes the dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadowOf(getMainLooper()).idle();
        assertFalse(loading.isShowing());
        assertTrue(login.isFinishing());
        SharedPreferences pref = EofficeApplication.mPref;
        assertEquals("https://" + GATEWAY, pref.getString("vpnIP", ""));
        assertEquals("zhangsan", pref.getString("vpnusername", ""));
        assertTrue(pref.getBoolean("isvpnpassenc", false));
        // The raw saved password must not equal the typed one, yet it must read back as the typed
        // one.
        assertNotEquals(PASSWORD, pref.getString("vpnpassword", ""));
        assertEquals(PASSWORD, storedPassword());
        assertTrue(pref.getBoolean("vpnstatus", false));

        // Opening the screen again while online shows the logout panel with the user's name
        // instead of the form.
        VPNLoginActivity online = openLogin();
        assertEquals(View.VISIBLE, online.findViewById(R.id.layout_vpn_logout).getVisibility());
        assertEquals(View.GONE, online.findViewById(R.id.layout_vpn_login).getVisibility());
        assertEquals("zhangsan", ((TextView) online.findViewById(R.id.logined_vpnname)).getText().toString());

        online.findViewById(R.id.vpn_logout).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(online.getString(R.string.logout_success), ShadowToast.getTextOfLatestToast());
        // The defaults "x" and true make these checks prove that the keys were written, not that
        // they are just missing.
        assertEquals("", pref.getString("vpnpassword", "x"));
        assertFalse(pref.getBoolean("vpnstatus", true));
        assertEquals(View.VISIBLE, online.findViewById(R.id.layout_vpn_login).getVisibility());
        assertEquals(View.GONE, online.findViewById(R.id.layout_vpn_logout).getVisibility());

        // Flushes the logger before the file is read, so every line is on disk.
        Log.flush();
        File logFile = new File(EofficeApplication.mApplication.getFilesDir(), "AndroidClient.log");
        String logged = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        // Checks the tag-and-thread prefix of a line, plus the login and logout messages with the
        // gateway host and port 443.
        assertTrue(logged, logged.contains("[SFSDK_GarsadexAuthManager] [tid="));
        assertTrue(logged, logged.contains("L3VPN login of zhangsan at " + GATEWAY + ":443"));
        assertTrue(logged, logged.contains("zhangsan logged out"));
    }

    @Test
    public void failedLogPackKeepsWritingTheLogFile() throws Exception {
        login("zhangsan", PASSWORD);
        try {
            // The zip's folder does not exist, so packing must throw IOException; logging to the
            // normal file must still go on after it.
            Log.packLogs(new File(temp.getRoot(), "no-such-folder/logs.zip"));
            fail();
        } catch (IOException expected) {
        }
        Log.info("VpnTest", "logged after the pack");
        Log.flush();
        File logFile = new File(EofficeApplication.mApplication.getFilesDir(), "AndroidClient.log");
        assertTrue(new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8).contains("logged after the pack"));
    }

    @Test
    public void supportLinkOpensInTheBrowserThereIs() {
        // checkActivities(true) makes startActivity fail unless some activity resolves the intent,
        // so a browser filter for https links is registered first.
        shadowOf(EofficeApplication.mApplication).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(EofficeApplication.mApplication.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(EofficeApplication.mApplication.getPackageManager()).addIntentFilterForActivity(browser, links);
        VPNLoginActivity login = openLogin();
        TextView link = (TextView) login.findViewById(R.id.sanfor_url);
        // The link's text is the address that gets opened.
        link.setText("https://" + GATEWAY + "/help");
        link.performClick();
        Intent opened = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://" + GATEWAY + "/help", opened.getDataString());
        // No component is set, so any app that handles https links may open it.
        assertNull(opened.getComponent());
    }

    @Test
    public void wrongPasswordShowsTheGatewaysMessageAndStaysOffline() {
        VPNLoginActivity login = login("zhangsan", "not-" + PASSWORD);
        // The toast shows the gateway's own message text unchanged.
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(EofficeApplication.mPref.getBoolean("vpnstatus", true));
        // The screen stays open so the user can try again.
        assertFalse(login.isFinishing());
    }

    @Test
    public void pictureCodeAccountLogsInWithTheCodeShown() {
        // This account is expected to need a picture code after the password, so a code dialog
        // appears instead of the screen closing.
        VPNLoginActivity login = login("lisi", "Ls@2025vpn");
        AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(codeDialog.isShowing());
        ImageView picture = (ImageView) codeDialog.findViewById(R.id.iv_graphCode);
        String first = codeShown(picture);
        // Tapping the picture loads a new code; after idling, the drawn text must differ from the
        // first.
        picture.performClick();
        shadowOf(getMainLooper()).idle();
        String second = codeShown(picture);
        assertNotEquals(first, second);

        ((EditText) codeDialog.findViewById(R.id.et_graphCode)).setText(second);
        // Confirming with the code shown now, not the first one, completes the login.
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(login.isFinishing());
        assertEquals("lisi", EofficeApplication.mPref.getString("vpnusername", ""));
        assertTrue(EofficeApplication.mPref.getBoolean("vpnstatus", false));
    }

    @Test
    public void emptyAccountOrNonHttpsAddressStopsWithItsToast() {
        // No looper idling is needed: the empty name is rejected with its toast right on the tap.
        VPNLoginActivity login = tapLogin(GATEWAY, "", PASSWORD);
        assertEquals(login.getString(R.string.please_input_vpn_username), ShadowToast.getTextOfLatestToast());

        login = tapLogin("http://" + GATEWAY, "zhangsan", PASSWORD);
        assertEquals(login.getString(R.string.the_address_is_wrong), ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(login.isFinishing());
        assertFalse(EofficeApplication.mPref.getBoolean("vpnstatus", false));
    }

    @Test
    public void withoutPhonePermissionTheLoginAsksAndCloses() {
        // Denying the permission before the screen opens makes it toast, request READ_PHONE_STATE
        // and finish.
        shadowOf(EofficeApplication.mApplication).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        VPNLoginActivity login = openLogin();
        assertEquals("请开启访问手机权限以打开VPN", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(login.isFinishing());
    }

    @Test
    public void passwordChangeStoresTheNewPasswordAndItLogsIn() throws Exception {
        // Logs in first, so the screen opened next shows the online panel with its password-change
        // button.
        login("zhangsan", PASSWORD);
        VPNLoginActivity online = openLogin();
        online.findViewById(R.id.modify_vpn_password).performClick();
        // The button's intent carries the VPN flag and is used as is to build the change screen.
        Intent next = shadowOf(online).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("isModifyVpnPass", false));
        ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class, next).setup().get();
        type(modify, R.id.old_password, PASSWORD);
        type(modify, R.id.new_password, "Zs@2026new");
        type(modify, R.id.confirm_password, "Zs@2026new");
        modify.findViewById(R.id.sure).performClick();
        // Polls, because the result is not there after a single idle.
        waitFor(modify::isFinishing);
        assertEquals(modify.getString(R.string.password_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("Zs@2026new", storedPassword());

        // After logout the old password must fail and the new one succeed, so the gateway's copy
        // changed too.
        online.findViewById(R.id.vpn_logout).performClick();
        assertFalse(login("zhangsan", PASSWORD).isFinishing());
        assertTrue(login("zhangsan", "Zs@2026new").isFinishing());
        assertTrue(EofficeApplication.mPref.getBoolean("vpnstatus", false));
    }

    @Test
    public void wrongOldPasswordShowsTheFailureWithTheGatewaysReason() throws Exception {
        login("zhangsan", PASSWORD);
        ModifyPasswordActivity modify = openModifyPassword();
        type(modify, R.id.old_password, "not-" + PASSWORD);
        type(modify, R.id.new_password, "Zs@2026new");
        type(modify, R.id.confirm_password, "Zs@2026new");
        modify.findViewById(R.id.sure).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The failure toast joins the screen's failure string and the gateway's reason with a
        // comma.
        assertEquals(modify.getString(R.string.password_failed) + ",原密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(modify.isFinishing());
        // The saved password stays the old one.
        assertEquals(PASSWORD, storedPassword());
    }

    @Test
    public void differingConfirmationShowsItsToastAndChangesNothing() throws Exception {
        login("zhangsan", PASSWORD);
        ModifyPasswordActivity modify = openModifyPassword();
        type(modify, R.id.old_password, PASSWORD);
        type(modify, R.id.new_password, "Zs#2026abcd");
        // The confirmation differs only in its last character; nothing must change, so the old
        // password still logs in after logout.
        type(modify, R.id.confirm_password, "Zs#2026abcX");
        modify.findViewById(R.id.sure).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(modify.getString(R.string.confirm_password_differs), ShadowToast.getTextOfLatestToast());
        assertFalse(modify.isFinishing());

        openLogin().findViewById(R.id.vpn_logout).performClick();
        assertTrue(login("zhangsan", PASSWORD).isFinishing());
    }

    @Test
    public void newPasswordHintShowsTheServersPasswordRules() throws Exception {
        File folder = temp.newFolder();
        // Rules served as a properties file: at least 8 characters, letters and digits required,
        // symbols not.
        Files.write(new File(folder, "password-rules.properties").toPath(),
                "minLength=8\nletter=true\ndigit=true\nsymbol=false\n".getBytes(StandardCharsets.UTF_8));
        StubServer server = new StubServer(folder, 0);
        try {
            // commit() writes synchronously, so the server address is in place before the app's
            // onCreate runs again.
            EofficeApplication.mPref.edit().putString("serverAdd", server.getUrl() + "/client.do").commit();
            EofficeApplication.mApplication.onCreate(); // the app starts with the setting in place
            ModifyPasswordActivity modify = openModifyPassword();
            TextView newPassword = (TextView) modify.findViewById(R.id.new_password);
            String layoutHint = modify.getString(R.string.new_password);
            // The hint starts as the layout's string and is expected to change once the rules come
            // from the server.
            waitFor(() -> !layoutHint.contentEquals(newPassword.getHint()));
            assertEquals("密码长度不少于8位，须包含字母、数字", newPassword.getHint().toString());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
