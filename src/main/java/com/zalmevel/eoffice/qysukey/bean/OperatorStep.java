/*
 * Names two operation steps: opening the app and reading information from the UKey.
 */
package com.zalmevel.eoffice.qysukey.bean;

public enum OperatorStep {
    OpenApp,                        // 打开应用
    ReadCert,                      // 从UKey中获取信息
}
