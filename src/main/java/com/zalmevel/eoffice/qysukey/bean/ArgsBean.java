/*
 * Plain holder for the args object nested in JsParamsBean, with one getter and setter per field;
 * each field stays null until its setter runs.
 */
package com.zalmevel.eoffice.qysukey.bean;

/**
 * 页面调用的args：UKey序列号、Base64编码的摘要、PIN码
 */
public class ArgsBean {
    private String sn;
    private String digest;
    private String pin;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
