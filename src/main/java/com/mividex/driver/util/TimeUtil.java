package com.mividex.driver.util;

import android.os.SystemClock;

/**
 * Time of the key library.
 */
public class TimeUtil {

    /** Milliseconds since boot, sleep included; for measuring waits and time-outs. */
    public static long GetTickCount() {
        return SystemClock.elapsedRealtime();
    }
}
