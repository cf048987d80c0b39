/*
 * Turns the GATT events of one BleConnection's link into changes of that connection's fields and
 * into tasks it posts. A link coming up leads to service discovery, discovery to the notification
 * setup, and a successful descriptor write to the pairing or ready step, while a link going down
 * goes to notifyDisconnected. Reads and writes only set flags, buffers and counters on the
 * connection for its other code to check; nothing here waits.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

/**
 * The GATT events of a BleConnection's link: connected (services are discovered 500 ms later),
 * services found (notifications are switched on), notifications on (pairing or ready), link
 * down, the key's data, finished writes and reads, RSSI.
 */
class GattCallback extends BluetoothGattCallback {
    private final BleConnection connection;

    GattCallback(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Every event stores its status, so DisconnectCallbackTask later reports the last one as
        // the reason; states other than connected and disconnected change nothing else.
        connection.errorCode = status;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connection.connectedFlag = true;
            BleConnection.postDelayedGattTask(connection);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            connection.connectedFlag = false;
            // The disconnect came, so the fallback that scheduleDisconnect set is not needed.
            if (connection.timeoutTimer != null) {
                connection.timeoutTimer.cancel();
            }
            // DisconnectTimeoutTask and LinkCheckTask call the same method, so a drop is handled
            // alike whichever notices it first.
            connection.notifyDisconnected();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A failed discovery posts nothing, so notifications are not switched on from this
            // event.
            BleConnection.postGattWork(connection);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A failed write leaves the flag as it was and posts no follow-up.
            connection.notifyEnabled = true;
            BleConnection.postGattFollowUp(connection);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        connection.bufferData(characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // sendCommand waits for a write of the command characteristic, writeData for each data
        // chunk.
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(connection.charFfc2) || uuid.equals(connection.char3046Ffc2)
                || uuid.equals(connection.charUuidF)) {
            // Counted whatever the status, so a count shows that a write finished, not that it
            // succeeded.
            connection.notifyCountB++;
        } else {
            connection.notifyCountA++;
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        UUID uuid = characteristic.getUuid();
        boolean ok = status == BluetoothGatt.GATT_SUCCESS;
        if (uuid.equals(connection.firmwareUuid)) {
            // The string is stored even after a failed read; firmwareReceived tells whether it
            // holds the key's answer.
            connection.firmwareVersion = characteristic.getStringValue(0);
            connection.firmwareReceived = ok;
        } else if (uuid.equals(connection.softwareUuid)) {
            connection.softwareVersion = characteristic.getStringValue(0);
            connection.softwareReceived = ok;
        } else if (uuid.equals(connection.charFfc2) || uuid.equals(connection.char3046Ffc2)) {
            byte[] value = characteristic.getValue();
            if (ok && value != null) {
                // At most the buffer's length is copied: a 20-byte value into a 16-byte buffer
                // fills it with the first 16, while an 8-byte value replaces only the first 8 and
                // leaves the rest.
                System.arraycopy(value, 0, connection.statusBuffer, 0,
                        Math.min(value.length, connection.statusBuffer.length));
            }
            connection.statusReceived = ok && value != null;
            // Set on every answer, so it marks that the read finished; statusReceived tells
            // whether the buffer got new data.
            connection.statusNotified = true;
        } else if (uuid.equals(connection.charFfc1) || uuid.equals(connection.char3046Ffc1)) {
            connection.versionReceived = ok;
            connection.versionNotified = true;
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // Only whether the read succeeded is kept, not the RSSI value.
        connection.rssiReceived = status == BluetoothGatt.GATT_SUCCESS;
    }
}
