package com.mividex.driver.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by BleConnection.connect for PAIRING_REQUEST: a request from the key being
 * connected shows that pairing has begun, which BleConnection.bond waits for.
 */
class PairingRequestReceiver extends BroadcastReceiver {
    private final BleConnection connection;

    PairingRequestReceiver(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device != null && device.getAddress().equalsIgnoreCase(connection.address)) {
            connection.pairCount++;
            connection.bondDone = true;
        }
    }
}
