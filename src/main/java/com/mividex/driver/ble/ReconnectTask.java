package com.mividex.driver.ble;

/**
 * Started by checkConnection after a drop that may be retried: closes the old GATT link and
 * connects again to the same address.
 */
class ReconnectTask implements Runnable {
    private final BleConnection connection;

    ReconnectTask(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.closeGatt();
        connection.connectWithTimeout(connection.address, connection.connectTimeout);
        connection.reconnecting = false;
    }
}
