package com.mividex.driver.ble;

/**
 * Discovers the key's GATT services; posted 500 ms after the link is up.
 */
class DelayedGattTask implements Runnable {
    private final BleConnection connection;

    DelayedGattTask(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        synchronized (connection.gattLock) {
            if (connection.gatt != null) {
                connection.gatt.discoverServices();
            }
        }
    }
}
