package com.mividex.driver.apdu;

/**
 * Where ApduTransport sends its frames: the link to the key. The bytes the key answers come
 * back through ApduTransport.feedBytes.
 */
public interface ApduCallback {

    /** Sends len bytes of data to the key; false when they could not be sent. */
    boolean send(byte[] data, int len);
}
