/*
 * Manages one Bluetooth LE GATT link to a serial-style device and exposes it as a SerialPort.
 * connect resets the session under stateLock, registers a pairing receiver, starts helper threads
 * and posts the GATT connect to the main-looper handler; GattCallback and the posted tasks then
 * drive bond, onConnected, checkConnection and cleanup through the shared fields. Outgoing bytes
 * pass through write, which picks a write characteristic by the service layout the device exposes
 * (FFC1, 3046 or 49535343) and fragments the payload. Incoming bytes are stored by bufferData into
 * a 4096-byte ring and drained by read. Most waits are sleep-and-poll loops over fields such as
 * notify counters and received flags that other threads set, so the blocking methods hold their
 * calling thread for up to their stated bounds.
 */
package com.mividex.driver.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.mividex.driver.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

// ============================================================
// Main BLE Connection Class
// ============================================================

public class BleConnection implements SerialPort {

    static final String TAG = BleConnection.class.getSimpleName();

    // ========== Static Fields ==========
    static BluetoothAdapter bluetoothAdapter = null;
    /**
     * Shared by every instance; tasks posted here run one at a time in posting order on the single
     * HandlerThread made in the static block.
     */
    public static final Handler workerHandler;
    /**
     * Incremented under stateLock in connect, so each connect call gets a fresh non-zero
     * connectionId while 0 keeps meaning no live session.
     */
    private static int connectionCounter;
    private final int maxRetries;
    /**
     * Used by enableNotification to find the descriptor whose write turns notifications on.
     */
    public static final UUID descriptorUuid;

    // ========== Connection ==========
    String address;            // Device address
    /**
     * Nulled only under gattLock by closeGatt, so helpers test it once without the lock as a quick
     * exit and again inside the lock before calling into it.
     */
    BluetoothGatt gatt;      // GATT reference
    /**
     * Serialises the session transitions made by connect, onConnected and cleanup, so a cleanup
     * cannot interleave with a connect that is resetting the same fields.
     */
    private final Object stateLock;

    // ========== State Management ==========
    int state;   // Current state

    volatile boolean ready;
    Object pendingLock;
    Handler handler;

    // ========== BLE Service/Characteristic UUIDs ==========

    // 49535343 service
    UUID primaryServiceUuid;
    /**
     * Together with charUuidB, finding this under primaryServiceUuid makes hasNewProtocol true,
     * which selects the 18-byte write path.
     */
    private UUID charUuidA;
    private UUID charUuidB;
    UUID charUuidC;
    UUID charUuidD;    // same UUID as charUuidB
    /**
     * Built from the same string as primaryServiceUuid, so the fallback searches that use it look
     * in the same service.
     */
    private UUID serviceUuidB;
    /**
     * isNewDevice treats this characteristic under serviceUuidB as the second sign of the
     * notification-paced protocol.
     */
    UUID charUuidE;
    /**
     * Fallback command characteristic for sendCommand when neither FFC2 form is present.
     */
    UUID charUuidF;
    /**
     * Same value as charUuidC; waitForNotify enables notifications on it when no FFC3 form exists.
     */
    UUID charUuidG;
    /**
     * Same value as charUuidB and charUuidD; writeData falls back to it on new-protocol devices
     * that lack an FFC1 data characteristic.
     */
    UUID charUuidH;

    // FFC1 service
    UUID serviceFfc0;
    /**
     * Its presence under serviceFfc0 is the first check in isNewDevice.
     */
    UUID charFfc4;     // Detection characteristic
    /**
     * Written by sendCommand and read by queryDeviceStatus; char3046Ffc2 is accepted in its place
     * everywhere.
     */
    UUID charFfc2;
    /**
     * waitForNotify enables notifications on this characteristic or char3046Ffc3 first.
     */
    UUID charFfc3;
    /**
     * Same value as serviceFfc0; writeData writes payload chunks to it and readCharacteristicWait
     * reads it.
     */
    UUID charFfc1;

    // Device info service
    private UUID deviceInfoServiceUuid;
    /**
     * Looked up under deviceInfoServiceUuid by readFirmwareVersion; softwareUuid is handled the
     * same way by readSoftwareVersion.
     */
    UUID firmwareUuid;
    UUID softwareUuid;
    /**
     * The 3046 layout is searched side by side with serviceFfc0 in each lookup that checks for
     * FFC1-style characteristics.
     */
    UUID service3046;
    UUID char3046Ffc1;
    UUID char3046Ffc3;
    UUID char3046Ffc2;
    UUID char3046Ffc4;

    // Device info cache
    boolean firmwareReceived;
    /**
     * readSoftwareVersion clears this when it returns softwareVersion, so each received value is
     * handed out once; firmwareReceived works the same way.
     */
    boolean softwareReceived;
    String firmwareVersion;
    String softwareVersion;

    /**
     * Given connectionId on connect and onConnected, and 0 by cleanup when there is no disconnect
     * listener.
     */
    ConnectionTracker logger;
    /**
     * 0 means no live session; cleanup and onConnected return at once when they see 0.
     */
    public int connectionId;

    // ========== Write/Notify Counters ==========
    boolean writing;
    /**
     * writeData only reads this and notifyCountB is only read by sendCommand; each waits until its
     * counter moves past a snapshot taken before writing.
     */
    int notifyCountA;
    int notifyCountB;
    /**
     * write holds off for up to about 500 ms while this is true, then writes regardless.
     */
    boolean reading;

    // ========== Connection Options ==========
    boolean bondFailed;
    boolean bonded;
    Object responseLock;

    // ========== Device State Flags ==========
    boolean connectedFlag;
    /**
     * checkConnection reads this to decide between a ReconnectTask and cleanup; bond sets it after
     * a failed post-bond check.
     */
    boolean retryPending;
    /**
     * Milliseconds; checkConnection gives up retrying once connectTimeout + extraDelay has passed
     * since connectStartTime. connect passes 20000.
     */
    int connectTimeout;
    /**
     * Prevents checkConnection from starting a second ReconnectTask while one is already running.
     */
    boolean reconnecting;
    boolean disconnectRequested;
    /**
     * queryDeviceStatus clears both status flags before its read and decodes statusBuffer only
     * when both are set again.
     */
    boolean statusReceived;
    boolean statusNotified;

    // ========== Status Buffer ==========
    byte[] statusBuffer;    // 20 bytes
    /**
     * The result of readCharacteristicWait; versionNotified only ends its wait early.
     */
    boolean versionReceived;
    boolean versionNotified;
    int errorCode;

    // ========== Device Status Flags ==========
    boolean flagA;
    /**
     * Set by queryDeviceStatus when statusBuffer[0] is 1; connectWithTimeout clears it.
     */
    boolean flagB;
    /**
     * Cleared at the start of waitForNotify and polled there until it becomes true.
     */
    boolean notifyEnabled;
    boolean flagD;
    /**
     * 0 until a status is decoded, then 2 when statusBuffer[2] is 4 and 1 otherwise.
     */
    byte modeByte;
    /**
     * Runs LinkCheckTask every 5 s once connected; cleanup cancels it, and because a cancelled
     * java.util.Timer cannot schedule again, connect makes a new one.
     */
    private Timer scheduler;

    // ========== Read Buffer (Ring Buffer) ==========
    private final int bufferSize;   // 4096 bytes
    /**
     * readIndex and writeIndex count bytes and only grow; masking with bufferSize - 1 turns them
     * into slots, and their difference is the number of unread bytes.
     */
    private int readIndex;
    private int writeIndex;
    /**
     * Also serves as the lock shared by read, bufferData and resetReadIndex.
     */
    private byte[] ringBuffer;

    // ========== RSSI ==========
    boolean rssiReceived;

    byte[] tempBuffer;   // 256 bytes
    int tempIndex;

    // ========== Failure Tracking ==========
    int failureCount;
    /**
     * checkConnection retries only while this is below 5; onConnected and cleanup set it to 10 so
     * no further retry starts.
     */
    int pairCount;
    /**
     * Allows checkConnection to count failures and retry; cleared by onConnected, cleanup and
     * scheduleDisconnect.
     */
    boolean autoReconnect;
    /**
     * Reset by connect; checkConnection measures its retry budget from this moment.
     */
    private long connectStartTime;
    long extraDelay;
    long connectTimeoutMs;
    long bondTimeoutMs;
    /**
     * Set once bond sees the bonding start, so a second bond attempt on the same session skips the
     * first wait.
     */
    boolean bondDone;

    // ========== Connection State ==========
    private boolean connectedState;
    /**
     * Once set, write returns false, connectWithTimeout returns true without connecting,
     * checkConnection stops retrying and onConnected skips the link timer.
     */
    public boolean closed;
    /**
     * Together with lastCloseTime, lets connect make sure at least 1 s separates a cleanup from
     * the next connection attempt.
     */
    private boolean recentlyClosed;
    private long lastCloseTime;

    int mode;
    Context context;

    // ========== Listeners ==========
    ConnectListener connectListener;
    /**
     * Cleared by cleanup after it has started the callback thread, so one listener fires at most
     * once per session.
     */
    DisconnectListener disconnectListener;

    // ========== GATT Callback ==========
    final Object gattLock;
    final BluetoothGattCallback gattCallback;

    boolean flagF;
    /**
     * Created by scheduleDisconnect to run DisconnectTimeoutTask 2 s after a disconnect is
     * requested.
     */
    Timer timeoutTimer;
    int timeoutSeconds;
    int counterH;
    int counterI;
    /**
     * Registered in connect and unregistered by onConnected, cleanup or the next connect,
     * whichever comes first.
     */
    private BroadcastReceiver pairingReceiver;

    // ========== Static Initializer ==========
    static {
        // workerHandler runs on this dedicated HandlerThread, not on the main looper. All
        // instances share the one thread.
        HandlerThread handlerThread = new HandlerThread(BleConnection.class.getName());
        handlerThread.start();
        // Every task posted to workerHandler runs on this one background looper.
        workerHandler = new Handler(handlerThread.getLooper());
        connectionCounter = 0;
        // Client characteristic configuration descriptor
        descriptorUuid = "2902".matches(".{4}")
                ? UUID.fromString("0000" + "2902" + "-0000-1000-8000-00805f9b34fb") : null;
    }

    // ========== Utility Methods ==========

    private static boolean createBond(BluetoothDevice device) {
        // Fallback for bond() below API 19; a missing method or any exception during invocation
        // yields false.
        try {
            Method createBondMethod = device.getClass().getMethod("createBond", new Class[0]);
            if (createBondMethod != null) {
                return ((Boolean) createBondMethod.invoke(device, new Object[0])).booleanValue();
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns SystemClock.elapsedRealtime, which keeps counting while the device is in deep sleep.
     */
    public static long uptimeMillis() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Returns false without a read when adapter or gatt is missing; the second null test inside
     * gattLock covers closeGatt running between the first test and the call.
     */
    private boolean readCharacteristicSafe(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || gatt == null) {
            return false;
        }
        synchronized (gattLock) {
            return gatt != null ? gatt.readCharacteristic(characteristic) : false;
        }
    }

    /**
     * Selects the write characteristic by layout: FFC1 or 3046FFC1 (falling back to charUuidH)
     * with 20-byte chunks paced by notifications when isNewDevice holds, charUuidD with 18-byte
     * chunks and timed sleeps when only hasNewProtocol holds. With neither layout it returns
     * false. A length of 0 writes nothing and returns true once a characteristic is found.
     */
    private boolean writeData(byte[] data, int length) {
        List gattServices = getServices();
        if (gattServices == null) {
            return false;
        }
        // Guards the arraycopy below: data must hold at least length bytes.
        if (data == null || data.length < length) {
            return false;
        }

        boolean isNewProtocol = false;
        BluetoothGattCharacteristic writeCharacteristic = null;

        if (isNewDevice()) {
            Iterator serviceIterator = gattServices.iterator();
            while (serviceIterator.hasNext()) {
                BluetoothGattService service = (BluetoothGattService) serviceIterator.next();
                if (service.getUuid().equals(serviceFfc0) || service.getUuid().equals(service3046)) {
                    Iterator charIterator = service.getCharacteristics().iterator();
                    while (charIterator.hasNext()) {
                        BluetoothGattCharacteristic characteristic =
                                (BluetoothGattCharacteristic) charIterator.next();
                        if (characteristic.getUuid().equals(charFfc1)
                                || characteristic.getUuid().equals(char3046Ffc1)) {
                            writeCharacteristic = characteristic;
                            // break leaves only the characteristic loop; the service scan goes on,
                            // so a later matching service replaces the choice.
                            break;
                        }
                    }
                }
            }

            if (writeCharacteristic == null) {
                serviceIterator = gattServices.iterator();
                while (serviceIterator.hasNext()) {
                    BluetoothGattService service = (BluetoothGattService) serviceIterator.next();
                    if (service.getUuid().equals(serviceUuidB)) {
                        Iterator charIterator = service.getCharacteristics().iterator();
                        while (charIterator.hasNext()) {
                            BluetoothGattCharacteristic characteristic =
                                    (BluetoothGattCharacteristic) charIterator.next();
                            if (characteristic.getUuid().equals(charUuidH)) {
                                writeCharacteristic = characteristic;
                                break;
                            }
                        }
                    }
                }
            }
            // Set even when the charUuidH fallback was chosen, so both new-device characteristics
            // use notification pacing.
            isNewProtocol = true;
        } else if (hasNewProtocol()) {
            Iterator serviceIterator = gattServices.iterator();
            while (serviceIterator.hasNext()) {
                BluetoothGattService service = (BluetoothGattService) serviceIterator.next();
                if (service.getUuid().equals(primaryServiceUuid)) {
                    Iterator charIterator = service.getCharacteristics().iterator();
                    while (charIterator.hasNext()) {
                        BluetoothGattCharacteristic characteristic =
                                (BluetoothGattCharacteristic) charIterator.next();
                        if (characteristic.getUuid().equals(charUuidD)) {
                            writeCharacteristic = characteristic;
                            break;
                        }
                    }
                }
            }
        }

        if (writeCharacteristic == null) {
            return false;
        }

        // Fragment and write data
        int notifyBase = notifyCountA;
        int offset = 0;
        int seqNum = 0;

        while (offset < length) {
            int chunkSize = length - offset;
            if (isNewProtocol) {
                // New protocol: max 20 bytes per chunk
                if (chunkSize > 20) {
                    chunkSize = 20;
                }
            } else {
                // Old protocol: max 18 bytes per chunk
                if (chunkSize > 18) {
                    chunkSize = 18;
                }
            }

            byte[] chunk = new byte[chunkSize];
            System.arraycopy(data, offset, chunk, 0, chunkSize);
            offset += chunkSize;

            writeCharacteristic.setValue(chunk);

            // Set write type based on properties
            if ((writeCharacteristic.getProperties() &
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                    && !BleConfig.isWriteWithResponse()) {
                // 1 and 2 are the Android WRITE_TYPE_NO_RESPONSE and WRITE_TYPE_DEFAULT values;
                // no-response is used only when the characteristic advertises it and BleConfig
                // does not demand write-with-response.
                writeCharacteristic.setWriteType(1);  // NO_RESPONSE
            } else {
                writeCharacteristic.setWriteType(2);  // DEFAULT
            }

            if (!isNewProtocol) {
                // Old protocol: simple retry write
                int retryCount = 0;
                boolean wrote = false;
                // Up to 3 attempts 100 ms apart, so a busy stack gets about 300 ms before the
                // whole write fails.
                while (retryCount < 3) {
                    if (writeCharacteristicSafe(writeCharacteristic)) {
                        wrote = true;
                        break;
                    }
                    try { Thread.sleep(100L); }
                    catch (InterruptedException e) { e.printStackTrace(); }
                    retryCount++;
                }
                if (!wrote) {
                    return false;
                }
            } else {
                // New protocol: write and wait for notification
                seqNum++;
                // 1000 polls of at least 1 ms each, so each wait lasts at least about one second
                // before failing.
                int timeout = 1000;

                if (seqNum == 1) {
                    // First chunk: write and wait for notification A
                    int retryCount = 0;
                    boolean wrote = false;
                    while (retryCount < 3) {
                        if (writeCharacteristicSafe(writeCharacteristic)) {
                            wrote = true;
                            break;
                        }
                        try { Thread.sleep(100L); }
                        catch (InterruptedException e) { e.printStackTrace(); }
                        retryCount++;
                    }
                    if (!wrote) {
                        return false;
                    }

                    // The first chunk is written first and then needs one notification beyond
                    // notifyBase before the next chunk may go.
                    while (timeout > 0 && notifyCountA - notifyBase <= 0) {
                        try { Thread.sleep(1L); }
                        catch (InterruptedException e) { e.printStackTrace(); }
                        timeout--;
                    }
                    if (timeout <= 0) {
                        return false;
                    }
                } else {
                    // Subsequent chunks: wait for notification then write
                    while (timeout > 0 && notifyCountA - notifyBase < seqNum - 1) {
                        try { Thread.sleep(1L); }
                        catch (InterruptedException e) { e.printStackTrace(); }
                        timeout--;
                    }
                    if (timeout <= 0) {
                        return false;
                    }

                    // Optional extra gap from BleConfig between the acknowledgement and the next
                    // chunk, in milliseconds.
                    int delay = BleConfig.getWriteDelay();
                    LogUtil.i(TAG, "delay after writer: " + delay);
                    if (delay > 0) {
                        try { Thread.sleep(delay); }
                        catch (InterruptedException e) { e.printStackTrace(); }
                    }

                    if (!writeCharacteristicSafe(writeCharacteristic)) {
                        return false;
                    }
                }
            }

            if (!isNewProtocol) {
                // Pacing for the old protocol of chunkSize * 2662 / 1024 ms: a full 18-byte chunk
                // sleeps 46 ms and a 5-byte tail sleeps 12 ms.
                try { Thread.sleep(((long) chunkSize * 2662) >> 10); }
                catch (InterruptedException e) { e.printStackTrace(); }
            }
        }

        return true;
    }

    // Convenience wrapper with null guard
    private boolean writeCharacteristicSafe(BluetoothGattCharacteristic characteristic) {
        // Same two-step null test as readCharacteristicSafe, so closeGatt cannot null gatt between
        // test and write.
        if (gatt == null) {
            return false;
        }
        synchronized (gattLock) {
            return gatt != null ? gatt.writeCharacteristic(characteristic) : false;
        }
    }

    /**
     * Writes the first 10 bytes of the command and waits for a notification.
     * Returns true if the notification arrived in time.
     */
    private boolean sendCommand(byte[] data) {
        // Local codes: 2 if nothing else is set, 3 when the write is refused, 11 on timeout, 4 on
        // any exception; only 0 yields true. Data shorter than 10 bytes makes the arraycopy throw,
        // which ends as code 4.
        int errorCode = 2;  // default error
        try {
            List gattServices = getServices();
            if (gattServices == null) {
                return false;
            }

            // Find charFfc2
            Iterator serviceIterator = gattServices.iterator();
            BluetoothGattCharacteristic charFfc2 = null;
            while (serviceIterator.hasNext()) {
                BluetoothGattService service = (BluetoothGattService) serviceIterator.next();
                if (service.getUuid().equals(serviceFfc0) || service.getUuid().equals(service3046)) {
                    Iterator charIterator = service.getCharacteristics().iterator();
                    while (charIterator.hasNext()) {
                        BluetoothGattCharacteristic characteristic =
                                (BluetoothGattCharacteristic) charIterator.next();
                        if (characteristic.getUuid().equals(this.charFfc2)
                                || characteristic.getUuid().equals(this.char3046Ffc2)) {
                            charFfc2 = characteristic;
                            break;
                        }
                    }
                }
            }
            // Fallback for devices without either FFC2 form: charUuidF in serviceUuidB.
            if (charFfc2 == null) {
                serviceIterator = gattServices.iterator();
                while (serviceIterator.hasNext()) {
                    BluetoothGattService service = (BluetoothGattService) serviceIterator.next();
                    if (service.getUuid().equals(serviceUuidB)) {
                        Iterator charIterator = service.getCharacteristics().iterator();
                        while (charIterator.hasNext()) {
                            BluetoothGattCharacteristic characteristic =
                                    (BluetoothGattCharacteristic) charIterator.next();
                            if (characteristic.getUuid().equals(charUuidF)) {
                                charFfc2 = characteristic;
                                break;
                            }
                        }
                    }
                }
            }
            if (charFfc2 == null) {
                return false;
            }

            // Copy first 10 bytes
            byte[] cmd = new byte[10];
            // sendConfig builds exactly 10 bytes, so its whole command fits this copy.
            System.arraycopy(data, 0, cmd, 0, 10);
            charFfc2.setValue(cmd);
            charFfc2.setWriteType(2);  // DEFAULT

            // Record initial notify count and write
            int notifyCount = notifyCountB;
            boolean writeOk = writeCharacteristicSafe(charFfc2);
            if (!writeOk) {
                errorCode = 3;
            } else {
                // Wait for notification
                int waitMs = 0;
                while (true) {
                    // 100 polls of 5 ms give the device about 500 ms to answer.
                    if (waitMs >= 500) {
                        errorCode = 11;  // timeout
                        break;
                    }
                    // Any change of notifyCountB after the write counts as the reply.
                    if (notifyCount != notifyCountB) {
                        errorCode = 0;   // success - notification received
                        break;
                    }
                    try { Thread.sleep(5L); }
                    catch (InterruptedException e) { e.printStackTrace(); }
                    waitMs += 5;
                }
            }
        } catch (Exception e) {
            errorCode = 4;
        }
        return errorCode == 0;
    }

    /**
     * Reads FFC1 or 3046FFC1 and waits up to about 2000 ms for versionReceived or versionNotified,
     * returning versionReceived; a notification without a received value therefore yields false.
     * If gatt was already null no read is issued, and only the timeout or the link check ends the
     * wait.
     */
    private boolean readCharacteristicWait() {
        List gattServices = getServices();
        if (gattServices == null) {
            return false;
        }
        BluetoothGattCharacteristic targetCharacteristic = null;

        Iterator serviceIterator = gattServices.iterator();
        while (serviceIterator.hasNext()) {
            BluetoothGattService service = (BluetoothGattService) serviceIterator.next();
            LogUtil.i(TAG, "read ffc1 UUID " + service.getUuid().toString());
            if (service.getUuid().equals(serviceFfc0) || service.getUuid().equals(service3046)) {
                LogUtil.d(TAG, "service found, finding characteristic");
                Iterator charIterator = service.getCharacteristics().iterator();
                while (charIterator.hasNext()) {
                    BluetoothGattCharacteristic characteristic =
                            (BluetoothGattCharacteristic) charIterator.next();
                    if (characteristic.getUuid().equals(charFfc1)
                            || characteristic.getUuid().equals(char3046Ffc1)) {
                        LogUtil.i(TAG, "found ffc1 characteristic, UUID: " + service.getUuid().toString());
                        targetCharacteristic = characteristic;
                        break;
                    }
                }
            }
        }

        if (targetCharacteristic == null) {
            LogUtil.i(TAG, "characteristic not found");
            return false;
        }

        // Reset status flags and read
        versionReceived = false;
        versionNotified = false;
        synchronized (gattLock) {
            if (gatt != null && !gatt.readCharacteristic(targetCharacteristic)) {
                return false;
            }
        }
        for (int timeout = 0; timeout < 2000 && !versionReceived && !versionNotified; timeout++) {
            try { Thread.sleep(1L); }
            catch (InterruptedException e) { e.printStackTrace(); }
            // getConnectionState asks the system on every poll; a dropped link ends the wait with
            // false at once.
            if (getConnectionState() == 0) {
                return false;
            }
        }
        return versionReceived;
    }

    final void notifyDisconnected() {
        // Posted to the shared worker thread so the caller does not run the disconnect
        // notification itself.
        workerHandler.post(new DisconnectNotifyTask(this));
    }

    static void postDelayedGattTask(BleConnection connection) {
        // Runs 500 ms later on the main-looper handler, whereas the other posting helpers use
        // workerHandler.
        connection.handler.postDelayed(new DelayedGattTask(connection), 500L);
    }

    /**
     * Both helpers below run their task on the shared worker thread rather than the main looper.
     */
    static void postGattFollowUp(BleConnection connection) {
        workerHandler.post(new GattFollowUpTask(connection));
    }

    static void postGattWork(BleConnection connection) {
        workerHandler.post(new GattWorkTask(connection));
    }

    // ========== Connection Monitor ==========
    final synchronized void checkConnection() {
        // Synchronized, so one check runs at a time per instance. While the system still lists the
        // device it polls for up to 5000 ms and then calls cleanup. On disconnect it retries only
        // while failureCount < 5, autoReconnect holds and the time budget remains: with
        // connectTimeout 20000, extraDelay 0, 12 s elapsed and failureCount 2, it raises
        // failureCount to 3 and starts one ReconnectTask.
        int waitCount;
        // A reconnect is already in flight; when auto-reconnect is off the failure counted for it
        // is given back.
        if (reconnecting) {
            if (!autoReconnect) {
                failureCount--;
            }
            return;
        }
        for (waitCount = 0; waitCount < 5000; waitCount++) {
            if (getConnectionState() != 0) {
                try { Thread.sleep(1L); }
                catch (InterruptedException e) { e.printStackTrace(); }
            } else {
                state = 0;
                if (closed) {
                    retryPending = false;
                    // Leaves the loop for the cleanup at the end, as a closed connection does not
                    // retry.
                    break;
                }
                if (failureCount < 5) {
                    if (autoReconnect) {
                        retryPending = true;
                        failureCount++;
                    }
                } else {
                    retryPending = false;
                }
                if (SystemClock.elapsedRealtime() - connectStartTime >= connectTimeout + extraDelay) {
                    cleanup();
                } else if (retryPending) {
                    if (!reconnecting) {
                        reconnecting = true;
                        new Thread(new ReconnectTask(this)).start();
                    }
                } else {
                    cleanup();
                }
                return;
            }
        }
        cleanup();
    }

    // ========== Cleanup ==========
    private void cleanup() {
        // A no-op when connectionId is 0, so repeated calls tear down a session once. failureCount
        // 10 and autoReconnect false stop checkConnection from retrying afterwards.
        synchronized (stateLock) {
            if (connectionId == 0) {
                return;
            }
            connectedState = false;
            state = 0;
            disconnectRequested = true;
            autoReconnect = false;
            failureCount = 10;
            // The cancelled Timer cannot be reused; connect creates a fresh one for the next
            // session.
            scheduler.cancel();
            scheduler.purge();
            if (pairingReceiver != null) {
                context.unregisterReceiver(pairingReceiver);
                pairingReceiver = null;
            }
            if (disconnectListener != null) {
                // The listener runs on its own thread so it cannot block while stateLock is held
                // here.
                new Thread(new DisconnectCallbackTask(this)).start();
            } else {
                logger.setConnectionId(0L);
            }
            disconnectListener = null;
            connectionId = 0;
            // Read by connect to hold off the next attempt until 1 s after this moment.
            lastCloseTime = SystemClock.elapsedRealtime();
            recentlyClosed = true;
            // Runs last, after the listener thread has been started and the session fields are
            // reset.
            closeGatt();
        }
    }

    // ========== RSSI Reader ==========
    final boolean readRssi() {
        // rssiReceived is cleared before the request so only a reply to this request counts; waits
        // up to about 500 ms.
        if (gatt == null) {
            return false;
        }
        rssiReceived = false;
        boolean started = false;
        synchronized (gattLock) {
            if (gatt != null) {
                started = gatt.readRemoteRssi();
            }
        }
        if (started) {
            for (int i = 0; i < 500; i++) {
                if (rssiReceived) {
                    return true;
                }
                try { Thread.sleep(1L); }
                catch (InterruptedException e) { e.printStackTrace(); }
            }
        }
        return false;
    }

    // ========== Protocol Detection ==========
    final boolean hasNewProtocol() {
        // True when primaryServiceUuid offers charUuidA or charUuidB; writeData consults it only
        // after isNewDevice returns false.
        List services = getServices();
        if (services == null) {
            return false;
        }
        for (Iterator serviceIt = services.iterator(); serviceIt.hasNext(); ) {
            BluetoothGattService service = (BluetoothGattService) serviceIt.next();
            if (service.getUuid().equals(primaryServiceUuid)) {
                for (Iterator charIt = service.getCharacteristics().iterator(); charIt.hasNext(); ) {
                    BluetoothGattCharacteristic characteristic =
                            (BluetoothGattCharacteristic) charIt.next();
                    if (characteristic.getUuid().equals(charUuidA)
                            || characteristic.getUuid().equals(charUuidB)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checked in order: FFC4 under serviceFfc0, charUuidE under serviceUuidB, then char3046Ffc2
     * under service3046; any one of them is enough.
     */
    final boolean isNewDevice() {
        List services = getServices();
        if (services == null) return false;
        for (Iterator it = services.iterator(); it.hasNext();) {
            BluetoothGattService svc = (BluetoothGattService) it.next();
            if (svc.getUuid().equals(serviceFfc0)) {
                for (Iterator charIt = svc.getCharacteristics().iterator(); charIt.hasNext();) {
                    BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) charIt.next();
                    if (ch.getUuid().equals(charFfc4)) return true;
                }
            }
        }
        for (Iterator it = services.iterator(); it.hasNext();) {
            BluetoothGattService svc = (BluetoothGattService) it.next();
            if (svc.getUuid().equals(serviceUuidB)) {
                for (Iterator charIt = svc.getCharacteristics().iterator(); charIt.hasNext();) {
                    BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) charIt.next();
                    if (ch.getUuid().equals(charUuidE)) return true;
                }
            }
        }
        for (Iterator it = services.iterator(); it.hasNext();) {
            BluetoothGattService svc = (BluetoothGattService) it.next();
            if (svc.getUuid().equals(service3046)) {
                for (Iterator charIt = svc.getCharacteristics().iterator(); charIt.hasNext();) {
                    BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) charIt.next();
                    if (ch.getUuid().equals(char3046Ffc2)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears notifyEnabled, asks for notifications on FFC3 or 3046FFC3 and polls up to 100 × 10 ms
     * for confirmation, then tries charUuidG the same way; returns true at the first confirmation.
     */
    final boolean waitForNotify() {
        List services = getServices();
        if (services == null) return false;
        notifyEnabled = false;
        for (Iterator it = services.iterator(); it.hasNext();) {
            BluetoothGattService svc = (BluetoothGattService) it.next();
            if (svc.getUuid().equals(serviceFfc0) || svc.getUuid().equals(service3046)) {
                Iterator charsIt = svc.getCharacteristics().iterator();
                while (charsIt.hasNext()) {
                    BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) charsIt.next();
                    if (ch.getUuid().equals(charFfc3) || ch.getUuid().equals(char3046Ffc3)) {
                        // Success is seen through notifyEnabled here, not through a return value
                        // from enableNotification.
                        enableNotification(ch);
                        int retry = 100;
                        while (retry > 0) {
                            if (notifyEnabled) return true;
                            try { Thread.sleep(10L); } catch (InterruptedException e) { LogUtil.e(TAG, "", e); }
                            retry--;
                        }
                    }
                }
            }
        }
        for (Iterator it = services.iterator(); it.hasNext();) {
            BluetoothGattService svc = (BluetoothGattService) it.next();
            if (svc.getUuid().equals(serviceUuidB)) {
                Iterator charsIt = svc.getCharacteristics().iterator();
                while (charsIt.hasNext()) {
                    BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) charsIt.next();
                    if (ch.getUuid().equals(charUuidG)) {
                        enableNotification(ch);
                        int retry = 100;
                        while (retry > 0) {
                            if (notifyEnabled) return true;
                            try { Thread.sleep(10L); } catch (InterruptedException e) { LogUtil.e(TAG, "", e); }
                            retry--;
                        }
                    }
                }
            }
        }
        return false;
    }

    // Config command: 0x06, four little-endian 16-bit values and one byte
    final boolean sendConfig() {
        // Layout: opcode 6, four 16-bit values low byte first, then one byte, 10 bytes in all. A
        // first value of 0x1234 becomes 0x34, 0x12; bits above 16 (or above 8 for the fifth value)
        // are dropped.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(6);
        int firstValue = BleConfig.getFirstConfigValue();
        int secondValue = BleConfig.getSecondConfigValue();
        int thirdValue = BleConfig.getThirdConfigValue();
        int fourthValue = BleConfig.getFourthConfigValue();
        int fifthValue = BleConfig.getFifthConfigValue();
        bos.write(firstValue & 0xFF);
        bos.write((firstValue >>> 8) & 0xFF);
        bos.write(secondValue & 0xFF);
        bos.write((secondValue >>> 8) & 0xFF);
        bos.write(thirdValue & 0xFF);
        bos.write((thirdValue >>> 8) & 0xFF);
        bos.write(fourthValue & 0xFF);
        bos.write((fourthValue >>> 8) & 0xFF);
        bos.write(fifthValue & 0xFF);
        byte[] configCmd = bos.toByteArray();
        boolean success = false;
        try {
            // sendCommand copies the first 10 bytes, which is the whole of this command.
            success = sendCommand(configCmd);
        } catch (Exception e) {
            success = false;
        }
        if (success) {
            // After an acknowledged config the caller is held for another 500 ms before
            // continuing.
            try { Thread.sleep(500L); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        return success;
    }

    /**
     * Reads charFfc2 or char3046Ffc2, then decodes statusBuffer only if both statusNotified and
     * statusReceived are set. Waits up to 100 x 10 ms. Returns false at once when the device has
     * neither, as the 49535343 layout does.
     */
    final boolean queryDeviceStatus() {
        List services = getServices();
        if (services == null) return false;
        BluetoothGattCharacteristic charFfc2 = null;
        for (Iterator it = services.iterator(); it.hasNext();) {
            BluetoothGattService svc = (BluetoothGattService) it.next();
            if (svc.getUuid().equals(serviceFfc0) || svc.getUuid().equals(service3046)) {
                Iterator charsIt = svc.getCharacteristics().iterator();
                while (charsIt.hasNext()) {
                    BluetoothGattCharacteristic ch = (BluetoothGattCharacteristic) charsIt.next();
                    if (ch.getUuid().equals(this.charFfc2) || ch.getUuid().equals(char3046Ffc2)) {
                        charFfc2 = ch;
                        break;
                    }
                }
            }
        }
        SystemClock.elapsedRealtime();
        statusReceived = false;
        statusNotified = false;
        // With no FFC2 characteristic, or when the read cannot be issued, it returns false without
        // waiting.
        if (charFfc2 == null || !readCharacteristicSafe(charFfc2)) return false;
        for (int i = 0; i < 100; i++) {
            try { Thread.sleep(10L); } catch (InterruptedException e) { LogUtil.e(TAG, "", e); }
            if (statusNotified) break;
        }
        // statusNotified alone only stops the polling; the buffer is decoded only when
        // statusReceived is set too.
        if (statusNotified && statusReceived) {
            if (statusBuffer[2] == 4) {
                modeByte = 2;
            } else {
                modeByte = 1;
            }
            // Java bytes are signed, so values 0x80 to 0xFF compare as negative here and leave
            // flagA false.
            flagA = statusBuffer[1] > 3;
            flagB = statusBuffer[0] == 1;
            return true;
        }
        return false;
    }

    /**
     * Copies at most buffer.length unread bytes and returns how many it copied. The index range is
     * claimed and the bytes are copied under the ringBuffer lock, which bufferData also holds.
     */
    public final int read(byte[] buffer) {
        int available;
        int startIndex;
        synchronized (ringBuffer) {
            available = writeIndex - readIndex;
            // The count is capped at the caller's buffer; an empty buffer or no unread bytes
            // returns 0.
            if (available > buffer.length) {
                available = buffer.length;
            }
            startIndex = readIndex;
            readIndex += available;
            for (int i = 0; i < available; i++) {
                // The mask works because bufferSize is a power of two: index 4096 & 4095 gives
                // slot 0.
                buffer[i] = ringBuffer[((startIndex + i) & (bufferSize - 1))];
            }
        }
        return available;
    }

    public final String getAddress() {
        return address;
    }

    /**
     * Turns on notifications in two steps: the local setCharacteristicNotification, then a write
     * of ENABLE_NOTIFICATION_VALUE to the descriptorUuid descriptor so the remote side starts
     * sending.
     */
    public final void enableNotification(BluetoothGattCharacteristic characteristic) {
        if (bluetoothAdapter == null || gatt == null) {
            return;
        }
        synchronized (gattLock) {
            if (gatt != null) {
                gatt.setCharacteristicNotification(characteristic, true);
            }
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        synchronized (gattLock) {
            if (gatt != null) {
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Starts bonding and waits up to 3000 ms for PacketListener to report it under way, then polls
     * every 10 ms, timeout / 10 times, for it to finish; timeout 15000 gives 1500 polls. A bonded
     * link is accepted when the status query fails or flagA is set and the version read succeeds;
     * then config is sent and onConnected runs.
     */
    public final boolean bond(long timeout) {
        BluetoothDevice device;
        if (gatt == null) {
            device = bluetoothAdapter.getRemoteDevice(address);
        } else {
            device = gatt.getDevice();
        }
        boolean bondInitiated = false;
        // API 19 added the public createBond; older releases go through the reflective helper.
        if (Build.VERSION.SDK_INT >= 19) {
            bondInitiated = device.createBond();
        } else {
            bondInitiated = createBond(device);
        }
        if (!bondInitiated) {
            return false;
        } else {
            for (int i = 0; i < 3000; i++) {
                if (bondDone || PacketListener.getInstance(context).isBonding(address)) {
                    bondDone = true;
                    break;
                }
                try { Thread.sleep(1L); } catch (InterruptedException e) { e.printStackTrace(); }
            }
            if (!bondDone) {
                // Bonding never began within about 3 s, so the link is torn down.
                scheduleDisconnect();
                return false;
            }
            for (int i = 0; (long) i < timeout / 10L; i++) {
                if (PacketListener.getInstance(context).isBonded(address)) {
                    // Cleared so that only a status read now can make flagA true.
                    flagA = false;
                    if ((!queryDeviceStatus() || flagA) && readCharacteristicWait()) {
                        sendConfig();
                        onConnected();
                        return true;
                    }
                    // Counted as a failure with a retry requested before the disconnect, so
                    // checkConnection may reconnect.
                    failureCount++;
                    retryPending = true;
                    scheduleDisconnect();
                    return false;
                }
                try { Thread.sleep(10L); } catch (InterruptedException e) { e.printStackTrace(); }
                // If the link drops while waiting it returns without scheduleDisconnect.
                if (getConnectionState() == 0) {
                    return false;
                }
            }
            scheduleDisconnect();
            return false;
        }
    }

    /**
     * Removes the bond through reflection, then polls PacketListener every 10 ms for up to about 3
     * s to confirm it.
     */
    public final boolean unbond(String deviceAddress) {
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        boolean result = false;
        try {
            Method removeBondMethod = device.getClass().getMethod("removeBond", new Class[0]);
            if (removeBondMethod != null) {
                result = ((Boolean) removeBondMethod.invoke(device, new Object[0])).booleanValue();
            }
        } catch (Exception e) {
            result = false;
        }
        if (!result) {
            return false;
        } else {
            for (int i = 0; i < 300; i++) {   // 3000ms / 10ms = 300 iterations
                try { Thread.sleep(10L); } catch (InterruptedException e) { e.printStackTrace(); }
                if (PacketListener.getInstance(context).isUnbonded(deviceAddress)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns true once the connect task is posted; the outcome arrives later through the
     * listeners. A closed connection returns true without starting anything.
     */
    public final boolean connectWithTimeout(String deviceAddress, int timeoutMs) {
        if (closed) {
            return true;
        }
        connectTimeout = timeoutMs;
        retryPending = false;
        autoReconnect = true;
        // Drops bytes left from an earlier session so read returns only data from this one.
        resetReadIndex();
        bondFailed = false;
        bonded = false;
        bondDone = false;
        flagB = false;
        flagA = false;
        state = -1;   // reset
        // ConnectWatchTask runs on its own thread before the GATT connect is posted.
        new Thread(new ConnectWatchTask(this)).start();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // The GATT connect runs on the main looper through handler, not on the worker thread.
        handler.post(new GattConnectTask(this, device));
        return true;
    }

    // ========== Constructor ==========
    public BleConnection(Context ctx) {
        maxRetries = 5;
        address = null;
        gatt = null;
        stateLock = new Object();
        state = -1;
        pendingLock = new Object();
        ready = false;
        // GATT connect, disconnect and the delayed GATT task are posted to this main-looper
        // handler.
        handler = new Handler(Looper.getMainLooper());

        // BLE UUIDs
        primaryServiceUuid = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
        charUuidA = UUID.fromString("49535343-6DAA-4D02-ABF6-19569ACA69FE");
        charUuidB = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
        charUuidC = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
        charUuidD = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
        // Same string as primaryServiceUuid, so both names refer to one service.
        serviceUuidB = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
        charUuidE = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249617");
        charUuidF = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB4");
        charUuidG = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
        charUuidH = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

        // Same value as charFfc1; service and data characteristic share this UUID.
        serviceFfc0 = UUID.fromString("0000FFC1-0000-1000-8000-00805f9b34fb");
        charFfc4 = UUID.fromString("0000FFC4-0000-1000-8000-00805f9b34fb");
        charFfc2 = UUID.fromString("0000FFC2-0000-1000-8000-00805f9b34fb");
        charFfc3 = UUID.fromString("0000FFC3-0000-1000-8000-00805f9b34fb");
        charFfc1 = UUID.fromString("0000FFC1-0000-1000-8000-00805f9b34fb");

        // UUID.fromString accepts the short first group, giving the same value as the zero-padded
        // form.
        deviceInfoServiceUuid = UUID.fromString("180a-0000-1000-8000-00805f9b34fb");
        firmwareUuid = UUID.fromString("2a26-0000-1000-8000-00805f9b34fb");
        softwareUuid = UUID.fromString("2a28-0000-1000-8000-00805f9b34fb");

        // The service and char3046Ffc1 share this UUID.
        service3046 = UUID.fromString("3046FFC1-dac4-457f-afda-f2ad97f48a43");
        char3046Ffc1 = UUID.fromString("3046FFC1-dac4-457f-afda-f2ad97f48a43");
        char3046Ffc3 = UUID.fromString("3046FFC3-dac4-457f-afda-f2ad97f48a43");
        char3046Ffc2 = UUID.fromString("3046FFC2-dac4-457f-afda-f2ad97f48a43");
        char3046Ffc4 = UUID.fromString("3046FFC4-dac4-457f-afda-f2ad97f48a43");

        firmwareReceived = false;
        softwareReceived = false;
        firmwareVersion = "";
        softwareVersion = "";
        logger = null;
        connectionId = 0;
        writing = false;
        notifyCountA = 0;
        notifyCountB = 0;
        reading = false;
        bondFailed = false;
        bonded = false;
        responseLock = new Object();
        connectedFlag = false;
        retryPending = false;
        connectTimeout = 0;
        reconnecting = false;
        disconnectRequested = false;
        statusReceived = false;
        statusNotified = false;
        statusBuffer = new byte[20];
        versionReceived = false;
        versionNotified = false;
        errorCode = 0;
        flagA = false;
        flagB = false;
        notifyEnabled = false;
        flagD = false;
        modeByte = 0;
        scheduler = new Timer();
        bufferSize = 4096;
        readIndex = 0;
        writeIndex = 0;
        ringBuffer = new byte[bufferSize];
        rssiReceived = false;
        tempBuffer = new byte[256];
        tempIndex = 0;
        failureCount = 0;
        pairCount = 0;
        autoReconnect = true;
        connectStartTime = SystemClock.elapsedRealtime();
        extraDelay = 0;
        connectTimeoutMs = 50000;
        bondTimeoutMs = 15000;
        bondDone = false;
        connectedState = false;
        closed = false;
        recentlyClosed = false;
        lastCloseTime = 0;
        mode = 1;
        gattLock = new Object();
        // The callback holds this instance and is passed to the GATT connect made by the posted
        // tasks.
        gattCallback = new GattCallback(this);

        flagF = false;
        timeoutSeconds = 60;
        counterH = 0;
        counterI = 0;

        // Instance-specific init
        this.context = ctx;
        logger = new ConnectionTracker(context);
        // The adapter is static, so each new instance replaces the one every instance uses.
        bluetoothAdapter = com.mividex.driver.ble.PacketListener.getInstance(context).getBluetoothAdapter();
        failureCount = 0;
        state = -1;  // initial state
    }

    // ========== connect() ==========
    public final boolean connect(String deviceAddress, ConnectListener connectListener,
                                  DisconnectListener disconnectListener) {
        // Requires an adapter, an address and the callback; otherwise nothing starts and false is
        // returned.
        if (bluetoothAdapter != null && deviceAddress != null && gattCallback != null) {
            // Check recent close and enforce delay
            if (recentlyClosed) {
                long elapsed = SystemClock.elapsedRealtime() - lastCloseTime;
                // Enforces the 1 s gap after cleanup: a close 300 ms ago makes this sleep 700 ms.
                // A negative elapsed value skips the sleep.
                if (elapsed >= 0L && elapsed < 1000L) {
                    try {
                        Thread.sleep(1000L - elapsed);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            address = deviceAddress;

            // Wait for previous connection to close
            if (address != null && address.length() > 0) {
                // Waits up to 3000 polls or 3000 ms, whichever ends first, for the system to drop
                // any earlier link to this address.
                int waitIterations = 0;
                boolean needWait = getConnectionState() != 0;
                long startTime = SystemClock.elapsedRealtime();

                while (needWait) {
                    if (waitIterations >= 3000
                            || SystemClock.elapsedRealtime() - startTime >= 3000L) {
                        break;
                    }
                    if (getConnectionState() == 0) {
                        break;
                    }
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                        LogUtil.e(BleConnection.TAG, "", e);
                    }
                    waitIterations++;
                }
            }

            synchronized (stateLock) {
                closed = false;
                connectedState = false;
                connectedFlag = false;
                address = deviceAddress;
                state = -1;
                failureCount = 0;
                pairCount = 0;
                connectStartTime = SystemClock.elapsedRealtime();
                // Pre-increment makes the first session 1, keeping 0 free for no session.
                connectionId = ++connectionCounter;
                logger.setConnectionId(connectionId);
                reconnecting = false;
                disconnectRequested = false;
                extraDelay = 0;
                // Replaces the Timer that cleanup cancelled, since a cancelled Timer rejects new
                // tasks.
                scheduler = new Timer();
                reading = false;
                this.connectListener = connectListener;
                this.disconnectListener = disconnectListener;
                // An earlier attempt that neither completed nor was cleaned up leaves its receiver.
                if (pairingReceiver != null) {
                    context.unregisterReceiver(pairingReceiver);
                    pairingReceiver = null;
                }
            }

            // ConnectStartTask is started before the pairing receiver below is registered.
            new Thread(new ConnectStartTask(this)).start();

            // Register pairing receiver
            IntentFilter pairingFilter = new IntentFilter();
            pairingFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            // Highest priority so this receiver sees pairing requests before lower-priority
            // receivers of the ordered broadcast.
            pairingFilter.setPriority(Integer.MAX_VALUE);

            pairingReceiver = new PairingRequestReceiver(this);

            context.registerReceiver(pairingReceiver, pairingFilter);
            // A 20000 ms connect budget, which checkConnection also uses for its retries.
            return connectWithTimeout(deviceAddress, 20000);
        }
        return false;
    }

    public final boolean write(byte[] data, int length) {
        int waitCount = 0;
        if (closed) {
            return false;
        }

        // Wait for reading to finish
        boolean waitForRead = true;
        // Up to about 500 ms of 1 ms waits for a read in progress; after that the write goes ahead
        // anyway.
        while (waitForRead && waitCount < 500) {
            if (!reading) {
                waitForRead = false;
            } else {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "", e);
                }
                waitCount++;
            }
        }

        long startTime = SystemClock.elapsedRealtime();
        boolean result = false;
        // Set around writeData so other threads can see a write in progress; an exception still
        // clears it because it is caught below.
        writing = true;

        try {
            result = writeData(data, length);
        } catch (Exception e) {
            result = false;
        }
        writing = false;

        long elapsed = SystemClock.elapsedRealtime() - startTime;

        // Only writes that fully succeeded are passed to the serial command log.
        if (result) {
            // Log the serial command
            byte[] logData = LogUtil.getSerialCommand(true, data, 0, length);
            if (logData != null) {
                LogUtil.saveSerialCommand(logData, 0, logData.length);
            }
        }

        return result;
    }

    public final int bufferData(byte[] newData) {
        int dataLen = newData.length;
        // Valid as a mask only because bufferSize is a power of two.
        int mask = bufferSize - 1;
        synchronized (ringBuffer) {
            int currentWriteIndex = writeIndex;
            for (int i = 0; i < dataLen; i++) {
                ringBuffer[((currentWriteIndex + i) & mask)] = newData[i];
            }
            writeIndex += dataLen;
            // When more than bufferSize bytes are unread, the oldest were overwritten; the reader
            // goes on from the oldest byte still held.
            if (writeIndex - readIndex > bufferSize) {
                // For example readIndex 0, writeIndex 4000 and 200 new bytes give writeIndex 4200,
                // so readIndex moves to 104 and the 104 oldest bytes are lost.
                readIndex = writeIndex - bufferSize;
            }
        }
        return dataLen;
    }

    /**
     * Marks the session connected: discards buffered bytes, stops retries with failureCount 10 and
     * autoReconnect false, drops the pairing receiver, starts LinkCheckTask every 5 s after a 5 s
     * delay, sets state 2 and runs the connect listener on its own thread.
     */
    final void onConnected() {
        synchronized (stateLock) {
            // Done before the session check, so bytes buffered during connection are dropped even
            // when the session has already ended.
            resetReadIndex();
            // A session already cleaned up has connectionId 0 and must not be marked connected
            // again.
            if (connectionId == 0) {
                return;
            }
            connectedState = true;
            disconnectRequested = true;
            autoReconnect = false;
            failureCount = 10;
            if (pairingReceiver != null) {
                context.unregisterReceiver(pairingReceiver);
                pairingReceiver = null;
            }
            // A closed connection still gets its receiver removed but no link timer, state change
            // or callback.
            if (closed) {
                return;
            }
            scheduler.schedule(new LinkCheckTask(this), 5000L, 5000L);
            state = 2; // connected
            if (connectListener != null) {
                logger.setConnectionId(connectionId);
                new Thread(new ConnectCallbackTask(this)).start();
            }
        }
    }


    public final String readFirmwareVersion() {
        List services = getServices();
        if (services == null) {
            return null;
        }
        // Issues the firmware read, then waits up to 100 × 10 ms for firmwareReceived; returns
        // null when there are no services or the wait runs out.
        Iterator serviceIt = services.iterator();
        BluetoothGattService service;
        Iterator charIt;
        BluetoothGattCharacteristic ch;
        while (serviceIt.hasNext()) {
            service = (BluetoothGattService) serviceIt.next();
            if (service.getUuid().equals(deviceInfoServiceUuid)) {
                charIt = service.getCharacteristics().iterator();
                while (charIt.hasNext()) {
                    ch = (BluetoothGattCharacteristic) charIt.next();
                    if (ch.getUuid().equals(firmwareUuid)) {
                        readCharacteristicSafe(ch);
                        // break ends only the characteristic loop; other services are still
                        // scanned.
                        break;   // found, stop inner loop
                    }
                }
            }
        }
        for (int i = 0; i < 100; i++) {
            if (firmwareReceived) {
                // Cleared on return so the next call waits for a new value.
                firmwareReceived = false;
                return firmwareVersion;
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    public final String readSoftwareVersion() {
        List services = getServices();
        if (services == null) {
            return null;
        }
        // Same pattern as readFirmwareVersion, using softwareUuid, softwareReceived and
        // softwareVersion.
        Iterator serviceIt = services.iterator();
        while (serviceIt.hasNext()) {
            BluetoothGattService service = (BluetoothGattService) serviceIt.next();
            if (service.getUuid().equals(deviceInfoServiceUuid)) {
                Iterator charIt = service.getCharacteristics().iterator();
                BluetoothGattCharacteristic ch;
                while (charIt.hasNext()) {
                    ch = (BluetoothGattCharacteristic) charIt.next();
                    if (ch.getUuid().equals(softwareUuid)) {
                        readCharacteristicSafe(ch);
                        break;
                    }
                }
            }
        }
        for (int i = 0; i < 100; i++) {
            if (softwareReceived) {
                softwareReceived = false;
                return softwareVersion;
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public final void disconnect() {
        // Same as scheduleDisconnect; the teardown happens asynchronously.
        scheduleDisconnect();
    }

    public final void scheduleDisconnect() {
        // Without an adapter or gatt there is no link to close, so only the disconnect
        // notification is posted.
        if (bluetoothAdapter == null) {
            notifyDisconnected();
            return;
        }
        if (gatt == null) {
            notifyDisconnected();
            return;
        }
        // Disables retries before the disconnect is posted; DisconnectTimeoutTask runs 2 s later
        // on its own Timer.
        autoReconnect = false;
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new DisconnectTimeoutTask(this), 2000L);
        handler.post(new GattDisconnectTask(this));
    }

    public final void closeGatt() {
        // close runs before gatt is nulled under gattLock; callers that re-check gatt inside the
        // lock then see null and skip their call.
        if (gatt == null) {
            return;
        }
        LogUtil.d(TAG, "mBluetoothGatt = null , 清除 mBluetoothGatt ");
        gatt.close();
        synchronized (gattLock) {
            gatt = null;
        }
    }

    /**
     * Returns null when no GATT object exists; every characteristic lookup in this class starts
     * from this list.
     */
    public final List<BluetoothGattService> getServices() {
        if (gatt == null) {
            return null;
        }
        synchronized (gattLock) {
            return gatt != null ? gatt.getServices() : null;
        }
    }

    /**
     * Returns STATE_CONNECTED (2) when the system lists any GATT-connected device whose address
     * matches, ignoring case, and STATE_DISCONNECTED (0) otherwise; callers compare against 0. A
     * null address matches nothing.
     */
    final int getConnectionState() {
        List<BluetoothDevice> connectedDevices =
                PacketListener.getInstance(context).getManager().getConnectedDevices(BluetoothProfile.GATT);
        Iterator deviceIt = connectedDevices.iterator();
        BluetoothDevice device;
        do {
            if (!deviceIt.hasNext()) {
                return BluetoothProfile.STATE_DISCONNECTED;
            }
            device = (BluetoothDevice) deviceIt.next();
        } while (!device.getAddress().equalsIgnoreCase(address));
        return BluetoothProfile.STATE_CONNECTED;
    }

    public final byte getModeByte() {
        return modeByte;
    }

    public final int getMode() {
        return mode;
    }

    public final boolean isReady() {
        // Returns false only when adapter, gatt and a non-empty address exist, the connection is
        // not closed, connectedState is set and state is 2; every other case returns true.
        if (bluetoothAdapter != null && gatt != null && address != null
                && !address.isEmpty() && !closed && connectedState) {
            return state != 2;
        }
        return true;
    }

    public final void resetReadIndex() {
        synchronized (ringBuffer) {
            // Marks all buffered bytes as read without touching the array.
            readIndex = writeIndex;
        }
    }

    // ========== SerialPort ==========
    public final long getSessionId() {
        // 0 when no session is active, otherwise the value assigned by connect.
        return connectionId;
    }

    public final boolean isDisconnectOrError() {
        // Passes isReady through unchanged, so true here means the link is not in the connected
        // state.
        return isReady();
    }

    public final void clearBuffer() {
        resetReadIndex();
    }

    /**
     * Stored per connect call; cleanup hands it to DisconnectCallbackTask on a new thread and then
     * clears the field.
     */
    public interface DisconnectListener {
        void onDisconnect(SerialPort serialPort, String deviceAddress, int reason);
    }

    /**
     * onConnected starts ConnectCallbackTask on a new thread when this listener was given to
     * connect.
     */
    public interface ConnectListener {
        void onConnect(SerialPort serialPort, String deviceAddress);
    }
}
