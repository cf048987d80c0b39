/*
 * Plain holder for a whole page call: funcId names the operation and args carries its ArgsBean;
 * both stay null until set.
 */
package com.zalmevel.eoffice.qysukey.bean;

/**
 * 页面调用参数：{"funcId":..,"args":{..}}
 */
public class JsParamsBean {
    private String funcId;
    private ArgsBean args;

    public String getFuncId() {
        return funcId;
    }

    public void setFuncId(String funcId) {
        this.funcId = funcId;
    }

    public ArgsBean getArgs() {
        return args;
    }

    public void setArgs(ArgsBean args) {
        this.args = args;
    }
}
