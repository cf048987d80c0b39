/*
 * Stand-in for the VPN SDK (com.garsadex.ssl) and its gateway, a sign-in service that cannot be had
 * here. The gateway's address and accounts come from gateway-accounts.txt beside this file. It
 * checks the typed address, account and password against them, asks an account marked "randcode"
 * for a picture code, changes passwords (kept in memory while the app runs) and answers on the main
 * thread, as the SDK does. It connects nowhere and carries no traffic. It logs through the SDK's
 * file logger, initialised with the app's context.
 */
package com.garsadex.ssl;

import android.app.Activity;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.ssl.common.ErrorCode;
import com.garsadex.ssl.service.utils.logger.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class GarsadexAuthManager {

    private static final String TAG = "GarsadexAuthManager";
    /** The login step that asks for a picture code. */
    private static final int STEP_RAND_CODE = 22;
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static GarsadexAuthManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private final List<OnStatusChangedListener> statusListeners = new ArrayList<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> randCodeAccounts = new HashSet<>();
    private String gatewayHost;
    private int gatewayPort;
    private LoginResultListener loginListener;
    private RandCodeListener randCodeListener;
    /** The account whose login waits for its picture code, and the code last handed out. */
    private String pendingUser;
    private String randCode;
    private String onlineUser;

    public static synchronized GarsadexAuthManager getInstance() {
        if (instance == null) {
            instance = new GarsadexAuthManager();
        }
        return instance;
    }

    private GarsadexAuthManager() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                GarsadexAuthManager.class.getResourceAsStream("gateway-accounts.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("gateway")) {
                    int colon = words[1].lastIndexOf(':');
                    gatewayHost = words[1].substring(0, colon);
                    gatewayPort = Integer.parseInt(words[1].substring(colon + 1));
                } else if (words[0].equals("account")) {
                    passwords.put(words[1], words[2]);
                    if (words.length > 3 && words[3].equals("randcode")) {
                        randCodeAccounts.add(words[1]);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("The gateway's accounts cannot be read", e);
        }
    }

    public void setLoginResultListener(LoginResultListener listener) {
        loginListener = listener;
    }

    /** The stand-in connects nowhere, so it waits for nothing. */
    public void setAuthConnectTimeOut(int seconds) {
    }

    public void addStatusChangedListener(OnStatusChangedListener listener) throws SFException {
        if (listener == null) {
            throw new SFException("No status listener");
        }
        statusListeners.add(listener);
    }

    public void setRandCodeListener(RandCodeListener listener) throws SFException {
        if (listener == null) {
            throw new SFException("No picture code listener");
        }
        randCodeListener = listener;
    }

    /** Signs user in at the gateway at url; the answer comes to the login listener. */
    public synchronized void startPasswordAuthLogin(Application application, Activity activity,
            IConstants.VPNMode mode, URL url, String user, String password) throws SFException {
        if (loginListener == null) {
            throw new SFException("No login result listener");
        }
        try {
            Log.init(application);
        } catch (FileNotFoundException e) {
            com.garsadex.bugreport.logger.Log.warn(TAG, "No log file", e);
        }
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        Log.info(TAG, mode + " login of " + user + " at " + url.getHost() + ":" + port);
        pendingUser = null;
        if (!url.getHost().equalsIgnoreCase(gatewayHost) || port != gatewayPort) {
            fail(ErrorCode.CONNECT_FAILED, "无法连接VPN服务器 " + url.getHost() + ":" + port);
        } else if (!password.equals(passwords.get(user))) {
            fail(ErrorCode.AUTH_FAILED, "用户名或密码错误");
        } else if (randCodeAccounts.contains(user)) {
            pendingUser = user;
            Log.info(TAG, user + " must type a picture code");
            final LoginResultListener listener = loginListener;
            mainHandler.post(() -> listener.onLoginProcess(STEP_RAND_CODE, new BaseMessage()));
        } else {
            goOnline(user);
        }
    }

    /** Hands a new picture code to the picture code listener for the login that waits for one. */
    public synchronized void reacquireRandCode() {
        if (pendingUser == null || randCodeListener == null) {
            return;
        }
        String code;
        do {
            StringBuilder letters = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                letters.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
            }
            code = letters.toString();
        } while (code.equals(randCode));
        randCode = code;
        Log.info(TAG, "New picture code for " + pendingUser);
        final Drawable picture = new RandCodePicture(code);
        final RandCodeListener listener = randCodeListener;
        mainHandler.post(() -> listener.onShowRandCode(picture));
    }

    /** Ends the login that waits for a picture code: online when code is the one shown last. */
    public synchronized void doRandCodeAuth(String code) throws SFException {
        if (pendingUser == null) {
            throw new SFException("No login waits for a picture code");
        }
        String user = pendingUser;
        boolean right = code.equalsIgnoreCase(randCode);
        pendingUser = null;
        randCode = null;
        if (right) {
            goOnline(user);
        } else {
            fail(ErrorCode.RANDCODE_FAILED, "图形验证码错误");
        }
    }

    public synchronized void vpnLogout() {
        if (onlineUser == null) {
            return;
        }
        Log.info(TAG, onlineUser + " logged out");
        onlineUser = null;
        tellStatus(IConstants.VPNStatus.VPNOFFLINE, StatusChangedReason.LOGGED_OUT, null);
    }

    /** The stand-in asks the system for no VPN consent, so no result comes back to it. */
    public void onActivityResult(int requestCode, int resultCode) {
    }

    /** Changes the password of the account that is online; blocks until the gateway answers. */
    public synchronized ChangePasswordResult changePassword(String oldPassword, String newPassword) {
        if (onlineUser == null) {
            return new ChangePasswordResult(false, "VPN未登录");
        }
        if (!oldPassword.equals(passwords.get(onlineUser))) {
            Log.warn(TAG, "Wrong old password for " + onlineUser);
            return new ChangePasswordResult(false, "原密码错误");
        }
        passwords.put(onlineUser, newPassword);
        Log.info(TAG, "Password of " + onlineUser + " changed");
        return new ChangePasswordResult(true, "密码修改成功");
    }

    private void goOnline(String user) {
        onlineUser = user;
        Log.info(TAG, user + " is online");
        final LoginResultListener listener = loginListener;
        tellStatus(IConstants.VPNStatus.VPNONLINE, StatusChangedReason.LOGGED_IN, listener::onLoginSuccess);
    }

    private void tellStatus(IConstants.VPNStatus status, StatusChangedReason reason, Runnable then) {
        final List<OnStatusChangedListener> listeners = new ArrayList<>(statusListeners);
        mainHandler.post(() -> {
            for (OnStatusChangedListener listener : listeners) {
                listener.onStatusCallback(status, reason);
            }
            if (then != null) {
                then.run();
            }
        });
    }

    private void fail(ErrorCode code, String message) {
        Log.warn(TAG, "Login failed: " + code + " " + message);
        final LoginResultListener listener = loginListener;
        mainHandler.post(() -> listener.onLoginFailed(code, message));
    }

    /** The picture code's picture: its letters, dark on a pale ground. */
    private static class RandCodePicture extends Drawable {

        private final String code;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        RandCodePicture(String code) {
            this.code = code;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            paint.setColor(Color.rgb(0xEE, 0xEE, 0xEE));
            canvas.drawRect(bounds, paint);
            paint.setColor(Color.rgb(0x1A, 0x3C, 0x8C));
            paint.setTextSize(48);
            canvas.drawText(code, bounds.left + 24, bounds.top + 58, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return 200;
        }

        @Override
        public int getIntrinsicHeight() {
            return 80;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
