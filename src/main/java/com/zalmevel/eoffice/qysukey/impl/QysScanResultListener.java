/*
 * Receives, in one call, the list of names a finished scan produced.
 */
package com.zalmevel.eoffice.qysukey.impl;

import java.util.List;

/**
 * 扫描结果回调接口
 */

public interface QysScanResultListener {
    void onScanResult(List<String> resultList);
}
