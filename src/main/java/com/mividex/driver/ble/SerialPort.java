package com.mividex.driver.ble;

/**
 * The byte link to the key that SerialProtocol frames its commands over. BleConnection is one,
 * handed to ConnectListener.onConnect once it is connected.
 */
public interface SerialPort {

    /** Differs for each connection; 0 when there is none. */
    long getSessionId();

    boolean write(byte[] data, int length);

    /** Copies received bytes into buffer without waiting and returns how many. */
    int read(byte[] buffer);

    boolean isDisconnectOrError();

    /** Drops received bytes not yet read. */
    void clearBuffer();
}
