package com.mividex.transmit;

/**
 * How the library looks for keys. The keys are Bluetooth LE devices, so LE scanning is on; a
 * phone without LE falls back to classic discovery (EsDeviceScanner.shouldUseBleMode).
 */
public class EsBluetoothMode {

    public static boolean isEnableBleScan() {
        return true;
    }
}
