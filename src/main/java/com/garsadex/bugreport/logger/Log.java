package com.garsadex.bugreport.logger;

/**
 * The VPN SDK's console logger: hands each message on to android.util.Log at its level. The SDK's
 * file logger (com.garsadex.ssl.service.utils.logger.Log) writes through this one.
 */
public class Log {

    public static void error(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, msg, tr);
    }

    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }
}
