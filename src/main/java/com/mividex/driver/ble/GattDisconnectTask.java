package com.mividex.driver.ble;

/**
 * Asks the GATT link to disconnect; GattCallback gets the event.
 */
class GattDisconnectTask implements Runnable {
    private final BleConnection connection;

    GattDisconnectTask(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        synchronized (connection.gattLock) {
            if (connection.gatt != null) {
                connection.gatt.disconnect();
            }
        }
    }
}
