package com.mividex.driver.ble;

/**
 * Handles a dropped or closed link: checkConnection retries it or tears the connection down.
 */
class DisconnectNotifyTask implements Runnable {
    private final BleConnection connection;

    DisconnectNotifyTask(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.checkConnection();
    }
}
