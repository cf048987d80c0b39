/*
 * Result of a key operation; setResult fills both fields and returns this, so a result is built
 * and returned in one expression.
 */
package com.zalmevel.eoffice.qysukey.bean;

/**
 * 操作UKey的结果：错误码（"0"为成功）和说明
 */
public class OperatorResult {
    private String errCode;
    private String errMsg;

    public OperatorResult setResult(String errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
        return this;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
