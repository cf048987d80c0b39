package com.mividex.driver.ble;

/**
 * Tells the caller of connect that the connection is gone, with the last GATT status as the
 * reason. The listener is taken when the task is made, since cleanup clears it right after.
 */
class DisconnectCallbackTask implements Runnable {
    private final BleConnection connection;
    private final BleConnection.DisconnectListener listener;
    private final String address;
    private final int reason;

    DisconnectCallbackTask(BleConnection connection) {
        this.connection = connection;
        listener = connection.disconnectListener;
        address = connection.address;
        reason = connection.errorCode;
    }

    @Override
    public void run() {
        listener.onDisconnect(connection, address, reason);
        connection.logger.setConnectionId(0L);
    }
}
