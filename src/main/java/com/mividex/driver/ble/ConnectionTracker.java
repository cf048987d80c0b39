package com.mividex.driver.ble;

import android.content.Context;

import com.mividex.driver.util.LogUtil;

/**
 * Keeps which connection to the key is in use (its id, 0 for none) and logs each change.
 */
class ConnectionTracker {
    private static final String TAG = ConnectionTracker.class.getSimpleName();
    private long connectionId;

    ConnectionTracker(Context context) {
    }

    void setConnectionId(long id) {
        if (id != connectionId) {
            LogUtil.d(TAG, "connection " + connectionId + " -> " + id);
        }
        connectionId = id;
    }
}
