package com.zalmevel.eoffice.qysukey.impl;

public interface QysSignResultListener {
    void onSignResult(String base64Signature);

    /**
     * retryCount, when given, holds the PIN retries left.
     */
    void onSignError(String errCode, String errMsg, String... retryCount);
}
