package com.mividex.driver.ble;

import java.util.TimerTask;

/**
 * Fires 2 s after scheduleDisconnect when no disconnect event came (GattCallback cancels it when
 * one does), and handles the link as dropped.
 */
class DisconnectTimeoutTask extends TimerTask {
    private final BleConnection connection;

    DisconnectTimeoutTask(BleConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.notifyDisconnected();
    }
}
