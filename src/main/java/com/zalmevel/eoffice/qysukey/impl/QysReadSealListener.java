package com.zalmevel.eoffice.qysukey.impl;

public interface QysReadSealListener {
    /**
     * A successful read supplies the seal as Base64 with its width and height; a failure, an error
     * code and its message.
     */
    void onReadSuccess(String sealBase64, String sealWidth, String sealHeight);

    void onReadFaild(String errCode, String errMsg);
}
