package com.mividex.driver.util;

/**
 * Totals of the bytes exchanged with the key: commands sent and responses received.
 */
public class StatisticUtil {
    private static long sendLen;
    private static long recvLen;

    public static synchronized void addSendLen(int len) {
        sendLen += len;
    }

    public static synchronized void addRecvLen(int len) {
        recvLen += len;
    }
}
