package com.mividex.transmit;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

/**
 * Finds keys by a Bluetooth LE scan; otherwise as EsBluetoothScanner. While Bluetooth is off
 * there is no LE scanner: the scan then finds nothing and ends at its timeout.
 */
public class EsBleScanner extends EsBluetoothScanner {
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            deviceFound(result.getDevice());
        }
    };

    EsBleScanner(Context context) {
        super(context);
    }

    @Override
    protected void startDiscovery() {
        BluetoothLeScanner scanner = getLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    @Override
    protected void stopDiscovery() {
        BluetoothLeScanner scanner = getLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    private static BluetoothLeScanner getLeScanner() {
        return mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
    }
}
