package com.zalmevel.eoffice.qysukey.impl;

public interface QysVerifyPinListener {
    void onVerifySuccess();

    /**
     * The message parameter is varargs, so it may hold zero or more strings.
     */
    void onVerifyFaild(String certSN, String code, String... message);
}
