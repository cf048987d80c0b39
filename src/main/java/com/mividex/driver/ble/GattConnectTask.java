package com.mividex.driver.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Opens the GATT link to the key; BleConnection.connectWithTimeout posts it to the main looper.
 * Its events go to the connection's GattCallback.
 */
class GattConnectTask implements Runnable {
    private final BleConnection connection;
    private final BluetoothDevice device;

    GattConnectTask(BleConnection connection, BluetoothDevice device) {
        this.connection = connection;
        this.device = device;
    }

    @Override
    public void run() {
        synchronized (connection.gattLock) {
            connection.gatt = device.connectGatt(connection.context, false, connection.gattCallback);
        }
    }
}
