/*
 * Stand-in for the VPN SDK (com.garsadex.ssl) and its gateway: told when the VPN goes online or
 * offline.
 */
package com.garsadex.ssl;

public interface OnStatusChangedListener {

    void onStatusCallback(IConstants.VPNStatus vpnStatus, StatusChangedReason reason);
}
