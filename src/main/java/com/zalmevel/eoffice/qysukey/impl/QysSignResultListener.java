package com.zalmevel.eoffice.qysukey.impl;

public interface QysSignResultListener {
    void onSignResult(String base64Signature);

    /**
     * The message parameter is varargs, so it may hold zero or more strings.
     */
    void onSignError(String certSN, String code, String... message);
}
