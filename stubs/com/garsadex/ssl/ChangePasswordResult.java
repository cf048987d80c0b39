/*
 * Stand-in for the VPN SDK (com.garsadex.ssl) and its gateway: the gateway's answer to a password
 * change.
 */
package com.garsadex.ssl;

public class ChangePasswordResult {

    private final boolean success;
    private final String resultStr;

    public ChangePasswordResult(boolean success, String resultStr) {
        this.success = success;
        this.resultStr = resultStr;
    }

    public boolean isSuccess() {
        return success;
    }

    /** The gateway's reason. */
    public String getResultStr() {
        return resultStr;
    }
}
