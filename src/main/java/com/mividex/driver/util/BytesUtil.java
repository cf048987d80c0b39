package com.mividex.driver.util;

/**
 * Byte helpers of the key library.
 */
public class BytesUtil {

    public static String bytesToHexString(byte[] data) {
        return data == null ? "" : bytesToHexString(data, 0, data.length);
    }

    /**
     * Upper-case hex of len bytes of data from offset, two digits a byte.
     */
    public static String bytesToHexString(byte[] data, int offset, int len) {
        StringBuilder hex = new StringBuilder(len * 2);
        for (int i = offset; i < offset + len; i++) {
            hex.append(String.format("%02X", data[i] & 0xff));
        }
        return hex.toString();
    }
}
