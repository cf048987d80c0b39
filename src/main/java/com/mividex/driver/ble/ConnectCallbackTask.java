package com.mividex.driver.ble;

/**
 * Tells the caller of connect that the connection is ready, handing it over as the SerialPort.
 */
class ConnectCallbackTask implements Runnable {
    private final BleConnection connection;
    private final BleConnection.ConnectListener listener;
    private final String address;

    ConnectCallbackTask(BleConnection connection) {
        this.connection = connection;
        listener = connection.connectListener;
        address = connection.address;
    }

    @Override
    public void run() {
        listener.onConnect(connection, address);
    }
}
