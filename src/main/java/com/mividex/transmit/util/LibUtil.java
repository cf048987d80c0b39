package com.mividex.transmit.util;

import android.content.Context;

/**
 * The application context the library works in, set when a scanner is created.
 */
public class LibUtil {
    private static Context applicationContext;

    public static void setApplicationContext(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
