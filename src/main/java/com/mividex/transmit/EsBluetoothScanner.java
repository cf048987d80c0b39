package com.mividex.transmit;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds keys by classic Bluetooth discovery: the devices the system reports with ACTION_FOUND
 * while a scan runs. The start of a scan, each device found and its stop reach the listener on
 * the main thread; a scan stops at the timeout given to startScan, or when stopScan is called.
 */
public class EsBluetoothScanner extends EsDeviceScanner {
    private static final int SCAN_START = 0;
    private static final int SCAN_STOP = 1;
    private static final int DEVICE_FOUND = 2;
    private boolean scanning;
    /** Addresses reported in this scan, so that each device is reported once. */
    private final Set<String> foundAddresses = new HashSet<String>();
    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                deviceFound(device);
            }
        }
    };

    EsBluetoothScanner(Context context) {
        super(context);
    }

    /**
     * Arms the timeout and, unless a scan already runs, starts one.
     */
    @Override
    public void startScan(int timeOut) {
        super.startScan(timeOut);
        if (scanning) {
            return;
        }
        scanning = true;
        foundAddresses.clear();
        dispatch(SCAN_START, null);
        startDiscovery();
    }

    @Override
    public void stopScan() {
        super.stopScan();
        if (!scanning) {
            return;
        }
        scanning = false;
        stopDiscovery();
        dispatch(SCAN_STOP, null);
    }

    protected void startDiscovery() {
        mContext.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startDiscovery();
        }
    }

    protected void stopDiscovery() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mContext.unregisterReceiver(foundReceiver);
    }

    protected void deviceFound(BluetoothDevice device) {
        if (!scanning || (!allowDuplicateDevice && !foundAddresses.add(device.getAddress()))) {
            return;
        }
        dispatch(DEVICE_FOUND, EsDeviceInfo.create(device));
    }

    /**
     * As dispatchBluetoothState: only a listener set now is told, and only if it is still set
     * when the main thread runs the call.
     */
    private void dispatch(final int event, final EsDeviceInfo info) {
        if (mScanListener == null) {
            return;
        }
        UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                EsBluetoothScanListener listener = mScanListener;
                if (listener == null) {
                    return;
                }
                if (event == SCAN_START) {
                    listener.onScanStart(EsBluetoothScanner.this);
                } else if (event == SCAN_STOP) {
                    listener.onScanStop(EsBluetoothScanner.this);
                } else {
                    listener.onDeviceFound(EsBluetoothScanner.this, info);
                }
            }
        });
    }
}
