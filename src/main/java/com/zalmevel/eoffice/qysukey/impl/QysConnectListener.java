/*
 * Callbacks for a connection outcome: success, or failure with a message.
 */
package com.zalmevel.eoffice.qysukey.impl;

public interface QysConnectListener {
    void onConnected();

    void onConnectFaild(String message);
}
