package com.mividex.driver.ble;

/**
 * Settings of BleConnection's link to the key.
 */
public class BleConfig {
    /** Data chunks go out as write-without-response where the key's characteristic allows it. */
    private static final boolean writeWithResponse = false;
    /** Pause in ms before each data chunk after the first on keys of the FFC1 layout. */
    private static final int writeDelay = 0;
    /**
     * The four 16-bit values and the byte of the configuration command (0x06) that
     * BleConnection.sendConfig sends once the key is paired. Nothing sets them, so they go as 0.
     */
    private static final int firstConfigValue = 0;
    private static final int secondConfigValue = 0;
    private static final int thirdConfigValue = 0;
    private static final int fourthConfigValue = 0;
    private static final int fifthConfigValue = 0;

    public static boolean isWriteWithResponse() {
        return writeWithResponse;
    }

    public static int getWriteDelay() {
        return writeDelay;
    }

    public static int getFirstConfigValue() {
        return firstConfigValue;
    }

    public static int getSecondConfigValue() {
        return secondConfigValue;
    }

    public static int getThirdConfigValue() {
        return thirdConfigValue;
    }

    public static int getFourthConfigValue() {
        return fourthConfigValue;
    }

    public static int getFifthConfigValue() {
        return fifthConfigValue;
    }
}
