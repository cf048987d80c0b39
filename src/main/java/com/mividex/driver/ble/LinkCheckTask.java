package com.mividex.driver.ble;

import java.util.TimerTask;

/**
 * Runs every 5 s while connected: a link the system no longer lists as connected is handled as
 * dropped, even when its GATT event never came.
 */
class LinkCheckTask extends TimerTask {
    private final BleConnection connection;

    LinkCheckTask(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        if (connection.getConnectionState() == 0) {
            connection.notifyDisconnected();
        }
    }
}
