/*
 * Stand-in for the VPN SDK (com.garsadex.ssl) and its gateway, a sign-in service that cannot be had
 * here: the constants the app's VPN screens use.
 */
package com.garsadex.ssl;

public interface IConstants {

    /** How the VPN carries the app's traffic. */
    enum VPNMode {
        L3VPN
    }

    /** Whether the VPN is connected. */
    enum VPNStatus {
        VPNONLINE,
        VPNOFFLINE
    }
}
