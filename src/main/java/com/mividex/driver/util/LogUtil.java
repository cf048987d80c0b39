package com.mividex.driver.util;

import android.util.Log;

/**
 * The key library's log, written to android.util.Log.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /** Logs data as hex. */
    public static void d(String tag, byte[] data) {
        Log.d(tag, BytesUtil.bytesToHexString(data));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }
}
