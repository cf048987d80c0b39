package com.mividex.transmit.ext;

/**
 * A stored key: its name and Bluetooth address.
 */
public class DataWrapper {
    public final String name;
    public final String address;

    public DataWrapper(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
