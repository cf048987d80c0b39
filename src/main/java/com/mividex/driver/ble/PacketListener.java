package com.mividex.driver.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.mividex.driver.util.BytesUtil;
import com.mividex.driver.util.LogUtil;

/**
 * The phone's Bluetooth as the key library sees it: manager, adapter, LE support and the bond
 * state of a device.
 */
public class PacketListener {
    private static final String TAG = PacketListener.class.getSimpleName();
    private static PacketListener instance;
    private final Context context;

    private PacketListener(Context context) {
        this.context = context;
    }

    public static synchronized PacketListener getInstance(Context context) {
        if (instance == null) {
            instance = new PacketListener(context.getApplicationContext());
        }
        return instance;
    }

    public static boolean isLeSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** The data of a busy frame (the key is still working on a command), one byte an element. */
    public static void onBusyData(short[] data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        LogUtil.d(TAG, "busy: " + BytesUtil.bytesToHexString(bytes));
    }

    public BluetoothManager getManager() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /** Null when the phone has no Bluetooth. */
    public BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = getManager();
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBonding(String address) {
        return getBondState(address) == BluetoothDevice.BOND_BONDING;
    }

    public boolean isBonded(String address) {
        return getBondState(address) == BluetoothDevice.BOND_BONDED;
    }

    public boolean isUnbonded(String address) {
        return getBondState(address) == BluetoothDevice.BOND_NONE;
    }

    private int getBondState(String address) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter == null ? BluetoothDevice.BOND_NONE
                : adapter.getRemoteDevice(address).getBondState();
    }
}
