package com.mividex.driver.ble;

/**
 * Started once by BleConnection.connect: when the connection is not ready connectTimeoutMs after
 * the start, retries included, it is disconnected.
 */
class ConnectStartTask implements Runnable {
    private final BleConnection connection;
    private final int connectionId;

    ConnectStartTask(BleConnection connection) {
        this.connection = connection;
        connectionId = connection.connectionId;
    }

    @Override
    public void run() {
        if (!ConnectWatchTask.waitConnected(connection, connectionId, connection.connectTimeoutMs)) {
            connection.disconnect();
        }
    }
}
