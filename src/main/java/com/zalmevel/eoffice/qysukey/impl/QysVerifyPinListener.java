package com.zalmevel.eoffice.qysukey.impl;

public interface QysVerifyPinListener {
    void onVerifySuccess();

    /**
     * retryCount, when given, holds the PIN retries left.
     */
    void onVerifyFaild(String errCode, String errMsg, String... retryCount);
}
