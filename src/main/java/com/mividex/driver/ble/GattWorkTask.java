package com.mividex.driver.ble;

/**
 * Once the services are known: switches on the key's notifications, and disconnects when they
 * do not come on. GattCallback posts GattFollowUpTask when they do.
 */
class GattWorkTask implements Runnable {
    private final BleConnection connection;

    GattWorkTask(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        if (!connection.waitForNotify()) {
            connection.scheduleDisconnect();
        }
    }
}
