/*
 * Stand-in for the VPN SDK (com.garsadex.ssl) and its gateway: how a login attempt ends, or the
 * further step it waits for.
 */
package com.garsadex.ssl;

import com.garsadex.ssl.common.ErrorCode;

public interface LoginResultListener {

    void onLoginFailed(ErrorCode errorCode, String message);

    /** The gateway needs one more step; 22 is the picture code. */
    void onLoginProcess(int step, BaseMessage message);

    void onLoginSuccess();
}
