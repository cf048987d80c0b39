/*
 * Stand-in for the VPN SDK (com.garsadex.ssl) and its gateway: why the VPN's status changed.
 */
package com.garsadex.ssl;

public enum StatusChangedReason {
    LOGGED_IN,
    LOGGED_OUT
}
