package com.mividex.transmit;

import android.bluetooth.BluetoothDevice;

import com.mividex.transmit.ext.DataWrapper;

/**
 * A key found by a scan or stored from an earlier connection. Two are equal when their
 * Bluetooth addresses are.
 */
public class EsDeviceInfo {
    public String name;
    public String address;
    /** The data the key was looked up by (EsDeviceScanner.retrieveDeviceInfoByData). */
    public byte[] authData;
    /** 0 or 1: found by data, plain or padded; 2: stored. */
    public int connectionType;

    public static EsDeviceInfo create(BluetoothDevice device) {
        EsDeviceInfo info = new EsDeviceInfo();
        info.name = device.getName();
        info.address = device.getAddress();
        return info;
    }

    public static EsDeviceInfo create(DataWrapper data) {
        EsDeviceInfo info = new EsDeviceInfo();
        info.name = data.name;
        info.address = data.address;
        return info;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EsDeviceInfo && address != null
                && address.equals(((EsDeviceInfo) o).address);
    }

    @Override
    public int hashCode() {
        return address == null ? 0 : address.hashCode();
    }
}
