/*
 * Runs a timed Bluetooth scan through one shared scanner and reports the names of devices that
 * pass a format check. startScan stores the listener and starts the scan; the scanner's callbacks
 * clear the found list at start and collect distinct devices. On stop, names are filtered by
 * pattern and by a Luhn check digit before going to the listener.
 */
package com.zalmevel.eoffice.qysukey.manager;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import com.mividex.transmit.EsDeviceInfo;
import com.mividex.transmit.EsDeviceScanner;
import com.zalmevel.eoffice.qysukey.impl.QysScanResultListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 蓝牙搜索类
 */


public class QysUkeyBluetoothManager implements EsDeviceScanner.EsBluetoothScanListener {

    private static final int SCAN_TIME = 8000; //搜索时间8s
    private List<EsDeviceInfo> deviceList = new ArrayList<>();
    static Context mContext;
    private QysScanResultListener mQysScanResultListener;
    static QysUkeyBluetoothManager instance;
    /**
     * Built once, from the context set when the first instance is created; later getInstance calls
     * replace mContext but not the scanner.
     */
    EsDeviceScanner scaner = EsDeviceScanner.createScanner(mContext);

    private QysUkeyBluetoothManager() {
        scaner.setScanListener(this);
    }

    public static QysUkeyBluetoothManager getInstance(Context context) {
        mContext = context;
        if (instance == null) {
            instance = new QysUkeyBluetoothManager();
        }

        return instance;
    }

    /**
     * 开始搜索
     */
    public void startScan(QysScanResultListener qysScanResultListener) {
        // Each call replaces the listener, so only the latest caller receives the result.
        mQysScanResultListener = qysScanResultListener;
        scaner.startScan(SCAN_TIME);
    }

    @Override
    public void onScanStart(EsDeviceScanner esDeviceScanner) {
        // Clearing here keeps devices from an earlier scan out of this result.
        deviceList.clear();
    }

    @Override
    public void onScanStop(EsDeviceScanner esDeviceScanner) {
        if (mQysScanResultListener != null) {
            List<String> ukeyDeviceLists = new ArrayList<>();

            for (EsDeviceInfo device : deviceList) {
                String name = device.getName();
                if (!TextUtils.isEmpty(name)) {
                    // A name must start with 1, 2 or 3, then 2, then one or more digits.
                    Pattern pattern = Pattern.compile("^[123][2][0-9]+");
                    // matches() needs the whole name to fit, so a name with any non-digit after
                    // the prefix is dropped.
                    boolean mch = pattern.matcher(name).matches();
                    if (mch) {
                        if (checkDeviceSnIn2121(name)) {
                            ukeyDeviceLists.add(name);
                        }
                    }
                }
            }
            // Called even when no name passed, with an empty list.
            mQysScanResultListener.onScanResult(ukeyDeviceLists);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onBluetoothStateChange(EsDeviceScanner esDeviceScanner, int i) {

    }

    @Override
    public void onDeviceFound(EsDeviceScanner esDeviceScanner, EsDeviceInfo bluetoothDeviceInfo) {
        Log.e("TAG", "onDeviceFound :" + bluetoothDeviceInfo.getName() + bluetoothDeviceInfo.getAddress());
        // Duplicates are detected with List.contains, that is, by EsDeviceInfo.equals.
        if (deviceList.contains(bluetoothDeviceInfo))
            return;

        deviceList.add(bluetoothDeviceInfo);
    }

    @Override
    public void onScanTimeout(EsDeviceScanner esDeviceScanner) {
    }

    /**
     * 校验sn（luhn算法）
     *
     * @param deviceName sn
     */
    private boolean checkDeviceSnIn2121(String deviceName) {
        // Shorter names are rejected before substring(4) or charAt(3) can run.
        if (deviceName == null || deviceName.length() < 7) {
            return false;
        }

        // Index 3 holds the check digit; the digits around it form the number. Name 1250000 gives
        // 120000, whose Luhn digit is 5, equal to index 3.
        String prefix = deviceName.substring(0, 3);
        String postfix = deviceName.substring(4);
        String number = prefix + postfix;
        int checkSum = luhnMod10(number, number.length());
        int checkCode = deviceName.charAt(3) - '0';
        return checkCode == checkSum;
    }

    private int luhnMod10(String num, int len) {
        int lookupTable[][] = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0, 2, 4, 6, 8, 1, 3, 5, 7, 9}};
        int checkSum = 0;
        int index = 0;
        // Index becomes 1 first, so the rightmost digit and every second one leftward use the
        // doubling row. For 120000 the 2 becomes 4 and the 1 stays, sum 5, result 10 - 5 = 5.
        for (int i = len - 1; i >= 0; --i) {
            index = 1 - index;
            checkSum += lookupTable[index][num.charAt(i) - '0'];
        }

        checkSum = checkSum % 10;
        if (checkSum != 0) {
            checkSum = 10 - checkSum;
        }

        return checkSum;
    }
}
