package com.zalmevel.eoffice.qysukey.impl;

public interface QysReadSealListener {
    /**
     * Both outcomes report certSN; a successful read also supplies the seal as Base64.
     */
    void onReadSuccess(String certSN, String fileName, String sealBase64);

    void onReadFaild(String certSN, String message);
}
