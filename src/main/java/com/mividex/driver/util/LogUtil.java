package com.mividex.driver.util;

import android.util.Log;

/**
 * The key library's log, written to android.util.Log.
 */
public class LogUtil {
    private static final String TAG = LogUtil.class.getSimpleName();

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

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /** The log record of len bytes of data from offset, sent to the key (send) or received. */
    public static byte[] getSerialCommand(boolean send, byte[] data, int offset, int len) {
        return ((send ? "send: " : "recv: ") + BytesUtil.bytesToHexString(data, offset, len)).getBytes();
    }

    /** Writes a record made by getSerialCommand to the log. */
    public static void saveSerialCommand(byte[] record, int offset, int len) {
        Log.d("SerialCommand", new String(record, offset, len));
    }
}
