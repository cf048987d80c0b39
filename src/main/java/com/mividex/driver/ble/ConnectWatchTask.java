package com.mividex.driver.ble;

/**
 * Started by BleConnection.connectWithTimeout for each attempt: when the attempt has not made
 * the connection ready (state 2) within connectTimeout ms, it is handled as a dropped link, which
 * checkConnection retries or tears down.
 */
class ConnectWatchTask implements Runnable {
    private final BleConnection connection;
    private final int connectionId;

    ConnectWatchTask(BleConnection connection) {
        this.connection = connection;
        connectionId = connection.connectionId;
    }

    @Override
    public void run() {
        if (!waitConnected(connection, connectionId, connection.connectTimeout)) {
            connection.notifyDisconnected();
        }
    }

    /**
     * False when connection connectionId is still in use and not ready after timeoutMs; true as
     * soon as it is ready, closed or replaced.
     */
    static boolean waitConnected(BleConnection connection, int connectionId, long timeoutMs) {
        long deadline = BleConnection.uptimeMillis() + timeoutMs;
        while (connection.state != 2 && connection.connectionId == connectionId && !connection.closed) {
            if (BleConnection.uptimeMillis() >= deadline) {
                return false;
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                return true;
            }
        }
        return true;
    }
}
