/*
 * Sends Bluetooth devices to QysUkeyBluetoothManager through Robolectric's LE scanner shadow or
 * through classic ACTION_FOUND broadcasts. After the 8 s scan time, only the names 1223000 and
 * 2225678 must come back, once each. Other tests check EsDeviceScanner: its Bluetooth state
 * receiver goes once the scanner is collected, enableBluetoothAndWait returns when a STATE_ON
 * broadcast arrives, and no scan runs without Bluetooth support. Singletons are cleared before
 * each test through forgetScanSingletons, which QysH5Ukey_JSFunctionTest also calls.
 */
package com.zalmevel.eoffice.qysukey.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.mividex.driver.ble.PacketListener;
import com.mividex.transmit.EsDeviceScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keys found by the phone's Bluetooth reach QysUkeyBluetoothManager; after its scan time it gives
 * the names that pass its pattern and check digit, each once.
 */
@RunWith(RobolectricTestRunner.class)
public class QysUkeyBluetoothManagerTest {
    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Set by the scan callback; it stays null until the scan time is over.
     */
    private List<String> result;

    /** Both scan singletons keep the context of the test that made them. */
    public static void forgetScanSingletons() throws Exception {
        // Sets the private static field named instance to null in both classes; a renamed field
        // throws NoSuchFieldException.
        for (Class<?> type : new Class<?>[]{QysUkeyBluetoothManager.class, PacketListener.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Before
    public void newSingletons() throws Exception {
        forgetScanSingletons();
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Keys in reach, one of them seen twice. */
    private List<BluetoothDevice> devicesInReach() {
        // The same key object is listed twice, so a name may be reported only once.
        BluetoothDevice key = device("11:22:33:44:55:01", "1223000");
        // Names that must be dropped are 1224000, 4223000, the five-digit 12230 and a missing
        // name; 2225678 must pass.
        return Arrays.asList(key, key,
                device("11:22:33:44:55:02", "1224000"), device("11:22:33:44:55:03", "4223000"),
                device("11:22:33:44:55:04", "12230"), device("11:22:33:44:55:05", null),
                device("11:22:33:44:55:06", "2225678"));
    }

    private void startScan() {
        QysUkeyBluetoothManager.getInstance(app).startScan(list -> result = list);
        // Runs the work posted when the scan starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The result comes when the 8 s scan time is over. */
    private void assertValidNamesAfterScanTime() {
        // At 7.9 s there is no result yet; 100 ms later, at 8 s, it must be there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertNull(result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Copied before sorting, so the comparison does not depend on order or change the
        // callback's list.
        List<String> names = new ArrayList<>(result);
        Collections.sort(names);
        assertEquals(Arrays.asList("1223000", "2225678"), names);
    }

    @Test
    public void leScanResultsGiveTheValidKeyNames() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothLeScanner leScanner = shadowOf(adapter.getBluetoothLeScanner());
        List<BluetoothDevice> devices = devicesInReach();
        for (int i = 0; i < devices.size(); i++) {
            // Each result gets its own timestamp i; the same key appears in the first two.
            leScanner.addScanResult(new ScanResult(devices.get(i), null, -60, i));
        }
        startScan();
        assertValidNamesAfterScanTime();
        // No LE callback is left registered, so the scan was stopped when its time ran out.
        assertTrue(leScanner.getScanCallbacks().isEmpty());
    }

    private int stateReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Counts only receivers that listen for Bluetooth state changes.
            if (receiver.getIntentFilter().hasAction(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aScannerNoLongerUsedIsFinalizedAndItsStateReceiverUnregistered() {
        int before = stateReceivers();
        // The scanner is not kept, so it can be collected and its receiver should go with it.
        EsDeviceScanner.createScanner(app);
        assertEquals(before + 1, stateReceivers());
        // Garbage collection is not guaranteed on one call, so up to 50 rounds of gc and
        // finalization are tried.
        for (int i = 0; i < 50 && stateReceivers() > before; i++) {
            System.gc();
            System.runFinalization();
        }
        assertEquals(before, stateReceivers());
    }

    @Test
    public void waitingForBluetoothEndsWhenItComesOnWithNoScanListener() throws Exception {
        EsDeviceScanner scanner = EsDeviceScanner.createScanner(app);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        boolean[] on = new boolean[1];
        // enableBluetoothAndWait blocks, so it runs on its own daemon thread, which cannot keep
        // the JVM alive if it hangs.
        Thread waiter = new Thread(() -> on[0] = scanner.enableBluetoothAndWait());
        waiter.setDaemon(true);
        waiter.start();
        // Spins until the waiter is parked, so the broadcast cannot arrive before it starts
        // waiting.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        // The adapter state and the broadcast both report on, whichever of the two the scanner
        // reads.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The broadcast is delivered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The bounded join plus the isAlive check makes a missed wake-up fail instead of hang.
        waiter.join(5000);
        assertFalse(waiter.isAlive());
        assertTrue(on[0]);
    }

    @Test
    public void withoutBluetoothNoScanRunsAndEmptyDataFindsNoKey() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        EsDeviceScanner scanner = EsDeviceScanner.createScanner(app);
        assertFalse(scanner.isScaning());
        // With empty data and 100, no key is found and the result is null.
        assertNull(scanner.getDeviceInfoByData("", 100));
    }

    @Test
    public void classicDiscoveryGivesTheValidKeyNamesWithoutLe() {
        // With LE off, the scan uses classic discovery.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        startScan();
        assertTrue(adapter.isDiscovering());
        for (BluetoothDevice device : devicesInReach()) {
            // One broadcast per device, the same key twice, as in the LE test.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        assertValidNamesAfterScanTime();
        // Discovery must be cancelled once the scan time is over.
        assertFalse(adapter.isDiscovering());
    }
}
