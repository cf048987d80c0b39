package com.mividex.driver.ble;

/**
 * After the notifications are on: a key of the FFC1 layout is paired (bond ends in onConnected),
 * a key of the 49535343 layout is ready at once.
 */
class GattFollowUpTask implements Runnable {
    private final BleConnection connection;

    GattFollowUpTask(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        if (connection.isNewDevice()) {
            connection.bond(connection.bondTimeoutMs);
        } else {
            connection.onConnected();
        }
    }
}
