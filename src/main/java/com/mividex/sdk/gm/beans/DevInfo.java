package com.mividex.sdk.gm.beans;

import java.nio.charset.StandardCharsets;

/**
 * What a key tells of itself. Its byte form: version (major, minor), then manufacturer (64),
 * issuer (64), label (32) and serial number (32), each zero-padded text.
 */
public class DevInfo {
    public int majorVersion;
    public int minorVersion;
    public String manufacturer;
    public String issuer;
    public String label;
    public String serialNumber;

    /**
     * Reads the byte form from data at offset. The checked exceptions are those its caller
     * reports as -4.
     */
    public void deSerialize(byte[] data, int offset) throws IllegalAccessException, NoSuchFieldException {
        majorVersion = data[offset] & 0xff;
        minorVersion = data[offset + 1] & 0xff;
        manufacturer = text(data, offset + 2, 64);
        issuer = text(data, offset + 66, 64);
        label = text(data, offset + 130, 32);
        serialNumber = text(data, offset + 162, 32);
    }

    private static String text(byte[] data, int offset, int size) {
        int end = offset;
        while (end < offset + size && data[end] != 0) {
            end++;
        }
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "DevInfo{version=" + majorVersion + "." + minorVersion + ", manufacturer=" + manufacturer
                + ", issuer=" + issuer + ", label=" + label + ", serialNumber=" + serialNumber + "}";
    }
}
