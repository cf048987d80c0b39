/*
 * Abstract base for Android Bluetooth scanners that reports adapter power state, scan timeouts and
 * found devices to one replaceable listener. A static factory sets a shared adapter and picks the
 * LE or classic subclass from the enabled scan mode and device LE support. Each instance registers
 * a state receiver whose events go through dispatchBluetoothState, which wakes any
 * enableBluetoothAndWait caller and posts to the listener on the main looper.
 * retrieveDeviceInfoByData swaps in a wrapping listener that matches devices by name, and
 * getDeviceInfoByData blocks on that search. startScan arms a timeout that stopScan cancels.
 */
package com.mividex.transmit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mividex.driver.ble.PacketListener;
import com.mividex.driver.util.LogUtil;
import com.mividex.transmit.ext.DataWrapper;
import com.mividex.transmit.ext.DeviceInfoDBService;
import com.mividex.transmit.util.LibUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class EsDeviceScanner {
    static final String TAG = EsDeviceScanner.class.getSimpleName();

    /**
     * Single main-looper handler shared by all scanners; listener callbacks and both timeouts run
     * through it, so they arrive on the main thread.
     */
    protected static Handler UI_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * These four values equal BluetoothAdapter's STATE_OFF, STATE_TURNING_ON, STATE_ON and
     * STATE_TURNING_OFF, which is why getBluetoothState can mix them with adapter states and
     * compare against BluetoothAdapter.STATE_ON.
     */
    public static final int STATE_OFF = 10;
    public static final int STATE_TURNING_ON = 11;
    public static final int STATE_ON = 12;
    public static final int STATE_TURNING_OFF = 13;
    /**
     * Static and set only by createScanner(Context), so every call replaces the adapter seen by
     * all existing instances; null before the first call or when the device has no adapter.
     */
    protected static BluetoothAdapter mBluetoothAdapter;
    protected final Context mContext;
    protected EsBluetoothScanListener mScanListener = null;
    /**
     * Exposed through isAllowDuplicateDevice; getDeviceInfoByData forces it false for the length
     * of its search and restores it afterwards.
     */
    protected boolean allowDuplicateDevice;
    /**
     * Posted by startScan with its delay and removed by stopScan; if it fires first, scanTimeout
     * notifies the listener and stops the scan.
     */
    private Runnable scanTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            scanTimeout();
        }
    };
    /**
     * Blocks enableBluetoothAndWait until dispatchBluetoothState releases it on a settled state.
     */
    private EsLock bluetoothStateLock = new EsLock();
    private Runnable enableBluetoothTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // Reporting STATE_OFF here also releases a waiting enableBluetoothAndWait, which then
            // reads the real state and returns false if the adapter never came on.
            if (getBluetoothState() != STATE_ON) {
                dispatchBluetoothState(STATE_OFF);
            }
        }
    };
    /**
     * One receiver per instance, registered in the constructor and unregistered in finalize.
     */
    private BroadcastReceiver bluetoothReceiver = new BluetoothStateReceiver(this);

    /**
     * Holds its scanner weakly: the application context keeps the receiver until finalize
     * unregisters it, and a strong reference would keep the scanner from ever being finalized.
     */
    private static class BluetoothStateReceiver extends BroadcastReceiver {
        private final WeakReference<EsDeviceScanner> scanner;

        BluetoothStateReceiver(EsDeviceScanner scanner) {
            this.scanner = new WeakReference<EsDeviceScanner>(scanner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            EsDeviceScanner target = scanner.get();
            // Events are ignored once the scanner has been collected or when the intent carries no
            // action.
            if (action == null || target == null) {
                return;
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing EXTRA_STATE is treated as off.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_OFF);
                target.dispatchBluetoothState(state);
            }
        }
    }

    protected EsDeviceScanner(Context context) {
        // Keeps the application context; starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK, which enableBluetooth sets.
        mContext = context.getApplicationContext();
        allowDuplicateDevice = false;
        registerBluetoothReceiver();
    }

    public static EsDeviceScanner createScanner(Context context) {
        // The adapter is chosen before the scanner type, using the same BLE-mode test.
        mBluetoothAdapter = getDefaultAdapter(context);
        return createScanner(context, shouldUseBleMode(context));
    }

    private static EsDeviceScanner createScanner(Context context, boolean isEnableBleDevice) {
        LibUtil.setApplicationContext(context);
        if (isEnableBleDevice && EsBluetoothMode.isEnableBleScan()) {
            LogUtil.i(TAG, "use ble scanner");
            return new EsBleScanner(context);
        }
        LogUtil.i(TAG, "use bluetooth scanner");
        return new EsBluetoothScanner(context);
    }

    /**
     * In BLE mode the adapter comes from the PacketListener singleton, otherwise from the system
     * default.
     */
    private static BluetoothAdapter getDefaultAdapter(Context context) {
        if (shouldUseBleMode(context)) {
            return PacketListener.getInstance(context).getBluetoothAdapter();
        }
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean isLESupport(Context context) {
        // LE support is only queried on API 18 (JELLY_BEAN_MR2) and later; older releases always
        // count as unsupported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return PacketListener.isLeSupported(context.getApplicationContext());
        }
        return false;
    }

    public static boolean shouldUseBleMode(Context context) {
        return EsBluetoothMode.isEnableBleScan() && isLESupport(context.getApplicationContext());
    }

    public boolean disableBluetooth() {
        // When disable() is called its result is returned and the state change arrives later
        // through the receiver.
        if (mBluetoothAdapter != null && mBluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF) {
            return mBluetoothAdapter.disable();
        } else {
            // With no adapter, or one already off, STATE_OFF is dispatched at once so listeners
            // and any waiter still see a settled state.
            dispatchBluetoothState(STATE_OFF);
            return false;
        }
    }

    protected void dispatchBluetoothState(final int state) {
        LogUtil.i(TAG, "** dispatchBluetoothState :" + state);
        // Only settled states release enableBluetoothAndWait; transitional states keep it waiting.
        // The release happens whether or not a listener is set.
        if (bluetoothStateLock.isLocked() && state != STATE_TURNING_ON
                && state != STATE_TURNING_OFF) {
            bluetoothStateLock.unlock();
        }
        if (mScanListener != null) {
            // The listener is read again inside the posted task because it may be replaced or
            // cleared before the task runs; the state captured at dispatch time is delivered even
            // if the adapter has moved on.
            UI_HANDLER.post(new Runnable() {

                @Override
                public void run() {
                    if (mScanListener != null) {
                        mScanListener.onBluetoothStateChange(EsDeviceScanner.this, state);
                    }
                }
            });
        }
    }

    /**
     * Defaults to a 10000 ms wait before the adapter is reported off.
     */
    public boolean enableBluetooth() {
        return enableBluetooth(10000);
    }

    /**
     * Asks the user through the system enable dialog. If the adapter is not on when timeOut ms
     * have passed, STATE_OFF is reported. Returns false without a request when no request is made,
     * and re-sends the current state instead: STATE_ON, or STATE_OFF when there is no adapter.
     */
    public boolean enableBluetooth(int timeOut) {
        if (mBluetoothAdapter != null
                && mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            LogUtil.d(TAG, "enableBluetooth and request user");
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            // Removing before posting restarts the timer on repeated calls instead of stacking
            // several STATE_OFF reports.
            UI_HANDLER.removeCallbacks(enableBluetoothTimeoutRunnable);
            UI_HANDLER.postDelayed(enableBluetoothTimeoutRunnable, timeOut);
            return true;
        }
        LogUtil.d(TAG, "enableBluetooth redispatch");
        dispatchBluetoothState(getBluetoothState());
        return false;
    }

    public boolean enableBluetoothAndWait() {
        // Without a request (no adapter, or already on) no settled state comes to wait for.
        if (!enableBluetooth()) {
            return getBluetoothState() == BluetoothAdapter.STATE_ON;
        }
        // Waits on bluetoothStateLock, which dispatchBluetoothState unlocks when a settled state
        // arrives. The state is then read again. The check and lock() hold the lock's monitor,
        // which lock() gives up only while waiting, so a state dispatched between them still
        // finds the waiter.
        synchronized (bluetoothStateLock) {
            if (getBluetoothState() == BluetoothAdapter.STATE_ON) {
                return true;
            }
            bluetoothStateLock.lock();
        }
        // Read again after the lock is released; a STATE_OFF from the enable timeout makes this
        // false.
        return getBluetoothState() == BluetoothAdapter.STATE_ON;
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs only when the scanner becomes unreachable, which the receiver's weak reference
        // allows.
        unregisterBluetoothReceiver();
        super.finalize();
    }

    public EsBluetoothScanListener getBluetoothScanListener() {
        return mScanListener;
    }

    public int getBluetoothState() {
        // Returns an adapter state value; no adapter maps to STATE_OFF (10).
        return mBluetoothAdapter == null ? STATE_OFF : mBluetoothAdapter.getState();
    }

    /**
     * Returns a new HashSet, empty when there is no adapter or the bonded set is null; entries
     * that EsDeviceInfo treats as equal collapse to one.
     */
    public Set<EsDeviceInfo> getBondedDevices() {
        Set<EsDeviceInfo> results = new HashSet<EsDeviceInfo>();
        if (mBluetoothAdapter == null) {
            return results;
        }
        Set<BluetoothDevice> sets = mBluetoothAdapter.getBondedDevices();
        if (sets == null) {
            return results;
        }
        for (BluetoothDevice device : sets) {
            results.add(EsDeviceInfo.create(device));
        }
        return results;
    }

    public EsDeviceInfo getDeviceInfoByData(String data) {
        return getDeviceInfoByData(data, 10000);
    }

    /**
     * Blocks the calling thread for up to the one-second pause inside retrieveDeviceInfoByData
     * plus timeOut ms. It returns the first device the inner search forwards, or null on null
     * data, timeout or a stop without a match. The previous listener and duplicate setting are
     * saved first and put back before returning.
     */
    public EsDeviceInfo getDeviceInfoByData(final String data, int timeOut) {
        if (data == null) {
            return null;
        }
        // One-element array so the anonymous listener can store the result; it also serves as the
        // monitor that the wait below uses.
        final EsDeviceInfo[] obj = new EsDeviceInfo[] {
                null
        };
        boolean allowDuplicateDeviceTemp = isAllowDuplicateDevice();
        EsBluetoothScanListener tempListener = getBluetoothScanListener();
        setAllowDuplicateDevice(false);
        setScanListener(new EsBluetoothScanListener() {
            @Override
            public void onBluetoothStateChange(EsDeviceScanner scanner, int state) {
            }

            @Override
            public void onDeviceFound(EsDeviceScanner scanner, EsDeviceInfo info) {
                LogUtil.i(TAG, "getDeviceInfoFromMediaId onDeviceScan:" + info.name + "; param:"
                        + data);
                // The result is stored before the wake-up, so the waiter reads it after wait
                // returns.
                obj[0] = info;
                synchronized (obj) {
                    try {
                        obj.notifyAll();
                    } catch (Exception e) {
                        LogUtil.w(TAG, e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onScanStart(EsDeviceScanner scanner) {
                LogUtil.i(TAG, "getDeviceInfoFromMediaId scanStart");
            }

            @Override
            public void onScanStop(EsDeviceScanner scanner) {
                LogUtil.i(TAG, "getDeviceInfoFromMediaId scanStop");
                // A scan stop wakes the waiter too, letting it return null early instead of
                // waiting out the full timeout.
                synchronized (obj) {
                    try {
                        obj.notifyAll();
                    } catch (Exception e) {
                        LogUtil.w(TAG, e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onScanTimeout(EsDeviceScanner scanner) {
                LogUtil.i(TAG, "getDeviceInfoFromMediaId scan timeout");
            }
        });
        retrieveDeviceInfoByData(data, timeOut);
        synchronized (obj) {
            try {
                // Per Object.wait, a timeOut of 0 waits until notified with no time limit.
                obj.wait(timeOut);
            } catch (Exception e) {
                LogUtil.w(TAG, e.getLocalizedMessage());
            }
        }
        setAllowDuplicateDevice(allowDuplicateDeviceTemp);
        setScanListener(tempListener);
        LogUtil.i(TAG, "nativeScanDeviceInfo start finish,obj=" + obj[0]);
        return obj[0];
    }

    /**
     * Builds device records from everything DeviceInfoDBService lists, each marked with
     * connectionType 2; a null list gives an empty result.
     */
    List<EsDeviceInfo> getDirectlyConnectingDeviceInfo() {
        DeviceInfoDBService service = new DeviceInfoDBService(mContext);
        List<DataWrapper> deviceInfo_data = service.listAll();
        LogUtil.i(TAG, "getDirectlyConnectingDeviceInfo last device info:" + deviceInfo_data);
        List<EsDeviceInfo> deviceInfos = new ArrayList<EsDeviceInfo>();

        if (deviceInfo_data != null) {
            for (DataWrapper data : deviceInfo_data) {
                EsDeviceInfo info = EsDeviceInfo.create(data);
                info.connectionType = 2;
                deviceInfos.add(info);
            }
        }
        return deviceInfos;
    }

    public boolean isAllowDuplicateDevice() {
        return allowDuplicateDevice;
    }

    /**
     * Looks only at the first address byte, the top byte of the MAC. For "C4:..." 0xC4 & 0xC0 =
     * 0xC0, so the device is not classic; for "40:..." 0x40 & 0xC0 = 0x40, so it is. A parse
     * failure leaves 0 and counts as classic.
     */
    protected boolean isClassicDevice(BluetoothDevice device) {
        String mac = device.getAddress();
        mac = mac.substring(0, 2);
        int type = 0;
        try {
            type = Integer.parseInt(mac, 16);
        } catch (Exception e) {
        }
        type = type & 0xFF;
        type = type & 0xC0;
        return type != 0xC0;
    }

    public boolean isScaning() {
        // Reports the adapter's discovery flag; false when there is no adapter.
        return mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering();
    }

    protected void registerBluetoothReceiver() {
        // Failures are logged, not thrown, so construction completes even if registration fails;
        // unregisterBluetoothReceiver likewise tolerates a receiver that was never registered.
        try {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(bluetoothReceiver, filter);
        } catch (Exception e) {
            LogUtil.w(TAG, e.getLocalizedMessage());
        }
    }

    public void retrieveDeviceInfoByData(final String data) {
        retrieveDeviceInfoByData(data, 10000);
    }

    /**
     * Runs a name-matching scan: the media id is parsed from data, the current listener is
     * wrapped, and startScan begins with the given timeout. A device whose name equals the id is
     * forwarded with authData and connectionType filled in, and the scan stops.
     */
    public void retrieveDeviceInfoByData(final String data, final int timeOut) {
        if (data == null) {
            return;
        }
        LogUtil.i(TAG, "Data:" + data);
        // Counts leading spaces, stopping at the end of data.
        int i = 0;
        // The length bound stops an all-space string at its end; "   " gives i = 3 and takes the
        // else branch with the whole string as the id.
        while (i < data.length() && data.charAt(i) == ' ') {
            i++;
        }
        final String mediaId;
        final int type;
        // More than four leading spaces selects type 1 and the text from the first non-space up to
        // index 20. For five spaces the id is characters 5 to 19, 15 characters long. This branch
        // needs i ≤ 20 ≤ data.length() for substring to succeed. Otherwise the whole string,
        // spaces included, is the id with type 0.
        if (i > 4) {
            mediaId = data.substring(i, 20);
            type = 1;
        } else {
            mediaId = data;
            type = 0;
        }
        LogUtil.i(TAG, "nativeScanDeviceInfo mediaId:" + mediaId);
        byte[] tempAuthData;
        try {
            // authData is the full input including leading spaces, as UTF-8 bytes, falling back to
            // the platform charset if the named encoding throws.
            tempAuthData = data.getBytes("UTF-8");
        } catch (Exception e) {
            tempAuthData = data.getBytes();
        }
        final byte[] authData = tempAuthData;
        final EsBluetoothScanListener bluetoothScanListener = getBluetoothScanListener();
        // The listener is cleared before stopping any running scan so callbacks dispatched
        // meanwhile reach no one; the saved listener is wrapped below.
        setScanListener(null);
        stopScan();
        try {
            // Blocks the caller for one second between stopping and restarting the scan; an
            // interrupt only cuts the pause short.
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            LogUtil.w(TAG, e1.getLocalizedMessage());
        }
        setScanListener(new EsBluetoothScanListener() {
            @Override
            public void onBluetoothStateChange(EsDeviceScanner scanner, int state) {
                if (bluetoothScanListener != null) {
                    bluetoothScanListener.onBluetoothStateChange(scanner, state);
                }
            }

            @Override
            public void onDeviceFound(EsDeviceScanner scanner, EsDeviceInfo info) {
                LogUtil.i(TAG, "getDeviceInfoFromMediaId onDeviceScan:" + info.name + "; param:"
                        + mediaId);
                // Unnamed devices can never match and are skipped.
                if (info.getName() == null) {
                    return;
                }
                // Exact, case-sensitive comparison against the parsed id.
                if (info.getName().equals(mediaId)) {
                    info.authData = authData;
                    info.connectionType = type;
                    LogUtil.i(TAG, "mediaId found, getDeviceInfoFromMediaId scanStop");
                    if (bluetoothScanListener != null) {
                        bluetoothScanListener.onDeviceFound(scanner, info);
                    }
                    stopScan();
                }
            }

            @Override
            public void onScanStart(EsDeviceScanner scanner) {
                LogUtil.i(TAG, "getDeviceInfoFromMediaId scanStart");
                if (bluetoothScanListener != null) {
                    bluetoothScanListener.onScanStart(scanner);
                }
            }

            @Override
            public void onScanStop(EsDeviceScanner scanner) {
                LogUtil.i(TAG, "getDeviceInfoFromMediaId scanStop");
                if (bluetoothScanListener != null) {
                    bluetoothScanListener.onScanStop(scanner);
                }
                // On stop the saved listener, possibly null, is put back, so the wrapper lasts one
                // scan.
                scanner.setScanListener(bluetoothScanListener);
            }

            @Override
            public void onScanTimeout(EsDeviceScanner scanner) {
                LogUtil.i(TAG, "scan timeout, getDeviceInfoFromMediaId scanStop");
                if (bluetoothScanListener != null) {
                    bluetoothScanListener.onScanTimeout(scanner);
                }
            }
        });
        // Arms the scan timeout; in this class startScan does nothing else.
        startScan(timeOut);
    }

    protected void scanTimeout() {
        if (mScanListener != null) {
            UI_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    if (mScanListener != null) {
                        mScanListener.onScanTimeout(EsDeviceScanner.this);
                    }
                }
            });
        }
        // Cancels the timeout runnable; the onScanTimeout post above is already queued and still
        // runs.
        stopScan();
    }

    public void setAllowDuplicateDevice(boolean allowDuplicateDevice) {
        this.allowDuplicateDevice = allowDuplicateDevice;
    }

    public void setScanListener(EsBluetoothScanListener listener) {
        mScanListener = listener;
    }

    public void startScan(int timeOut) {
        // Removing first means a second startScan resets the timer instead of letting two timeouts
        // fire.
        UI_HANDLER.removeCallbacks(scanTimeoutRunnable);
        UI_HANDLER.postDelayed(scanTimeoutRunnable, timeOut);
    }

    public void stopScan() {
        UI_HANDLER.removeCallbacks(scanTimeoutRunnable);
    }

    protected void unregisterBluetoothReceiver() {
        try {
            mContext.unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {
            LogUtil.w(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Interface for scan listener
     */
    public interface EsBluetoothScanListener {
        /**
         * dispatchBluetoothState and scanTimeout deliver their callbacks on the main looper.
         */
        void onBluetoothStateChange(EsDeviceScanner scanner, final int state);

        void onDeviceFound(EsDeviceScanner scanner, EsDeviceInfo info);

        void onScanStart(EsDeviceScanner scanner);

        void onScanStop(EsDeviceScanner scanner);

        void onScanTimeout(EsDeviceScanner scanner);
    }
}
