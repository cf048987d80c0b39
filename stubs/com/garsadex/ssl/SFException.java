/*
 * Stand-in for the VPN SDK (com.garsadex.ssl) and its gateway: a call the SDK cannot take in its
 * present state.
 */
package com.garsadex.ssl;

public class SFException extends Exception {

    public SFException(String message) {
        super(message);
    }
}
