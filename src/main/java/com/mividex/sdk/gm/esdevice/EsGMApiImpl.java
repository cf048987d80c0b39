/*
 * Forwards device, PIN, application, container, file, key, hash, MAC, cipher and signature
 * operations to the native methods of IEsDeviceAPIJNI through one lazily created singleton. The
 * private constructor creates the native object once and stores its handle in the static field
 * jniDeviceObject, so getInstance must be called before any operation. Most methods follow the
 * same path: reject null or empty arguments with 167772166, return 167772165 while the native
 * handle is zero, call the native method, copy outputs from one-element arrays into the caller's
 * EsType holders, log the code in hexadecimal and return it unchanged. Where a variable-length
 * result is produced, the caller's buffer length is sent in as the capacity and the native call's
 * value is reported back.
 */
package com.mividex.sdk.gm.esdevice;

import android.text.TextUtils;
import android.util.Log;

import com.mividex.driver.util.BytesUtil;
import com.mividex.driver.util.LogUtil;
import com.mividex.sdk.gm.EsType;
import com.mividex.sdk.gm.IEsDeviceAPIJNI;
import com.mividex.sdk.gm.IEsGmApi;
import com.mividex.sdk.gm.beans.BlockCipherParam;
import com.mividex.sdk.gm.beans.DevInfo;
import com.mividex.sdk.gm.beans.EccCipherBlob;
import com.mividex.sdk.gm.beans.EccPublicKeyBlob;
import com.mividex.sdk.gm.beans.EccSignatureBlob;
import com.mividex.sdk.gm.beans.EnvelopedKeyBlob;
import com.mividex.sdk.gm.beans.FileAttribute;
import com.mividex.sdk.gm.beans.RSAPublicKeyBlob;

import java.util.Arrays;
import java.util.List;

/**
 * Mividex Library API User Side Interface - GM Function
 */
public class EsGMApiImpl implements IEsGmApi {
    private static final String TAG = EsGMApiImpl.class.getSimpleName();
    /**
     * Declared volatile so that the double-checked locking in getInstance only ever publishes a
     * fully constructed instance to threads that skip the lock.
     */
    private static volatile EsGMApiImpl instance;
    /**
     * Native object handle shared by every method of the singleton. Zero means the native object
     * was never created, and almost every method tests for zero before calling into native code.
     */
    private static long jniDeviceObject = 0;

    /**
     * Constructor for EsGMApiImpl. Shall be called only from
     * {@link EsGMApiImpl#getInstance()} for singleton
     */
    private EsGMApiImpl() {
        // Assigned exactly once, because getInstance creates at most one instance. If
        // createJNIObject yields 0, every handle-checked method afterwards returns 167772165
        // without touching native code.
        jniDeviceObject = IEsDeviceAPIJNI.createJNIObject();
    }

    /**
     * Obtains the singleton instance, created lazily with double-checked locking.
     *
     * @return instance of gm object
     */
    public static EsGMApiImpl getInstance() {
        // The unlocked check keeps every call after the first from taking the class lock.
        if (instance == null) {
            synchronized (EsGMApiImpl.class) {
                // Checked again under the lock because another thread may have created the
                // instance while this one was waiting, and a second constructor call would create
                // another native object.
                if (instance == null) {
                    instance = new EsGMApiImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public int changeDevAuthKey(byte[] oldAuthKey, byte[] newAuthKey) {
        int result;
        // Both keys must be non-null and hold at least one byte. The argument check runs before
        // the handle check, so bad arguments give 167772166 even when the handle is zero, and
        // every method below uses the same order.
        if (oldAuthKey == null || oldAuthKey.length == 0
                || newAuthKey == null || newAuthKey.length == 0) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // The native side gets each array together with its length rather than reading the length
        // itself.
        result = IEsDeviceAPIJNI.changeDevAuthKey(jniDeviceObject, oldAuthKey, oldAuthKey.length,
                newAuthKey, newAuthKey.length);
        // The code is printed in hexadecimal, so a result of 255 would be logged as "result code
        // 0xff".
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int changePIN(long hApplication, int pinType, String oldPin,
                         String newPin, EsType<Integer> outRetryCount) {
        int result;
        // Both PIN strings must be non-empty, and the holder is required because the method always
        // writes to it.
        if (TextUtils.isEmpty(oldPin) || TextUtils.isEmpty(newPin) || outRetryCount == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // One-element array used as an output parameter. It starts at 0, so if the native call
        // does not write it, the holder receives 0.
        int[] retryCount = new int[]{0};
        result = IEsDeviceAPIJNI.changePIN(jniDeviceObject, hApplication, pinType, oldPin, newPin,
                retryCount);
        // Written whatever the result code is, so a failed change still reports a retry count to
        // the caller.
        outRetryCount.setData(retryCount[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    /**
     * Returns nothing. It holds the same class lock that getInstance takes while creating the
     * instance, and it does nothing at all while the handle is zero.
     */
    public void clearCache() {
        synchronized (EsGMApiImpl.class) {
            if (jniDeviceObject == 0) {
                return;
            }
            IEsDeviceAPIJNI.clearCache(jniDeviceObject);
        }
    }

    /**
     * Only the handle is checked; hApplication goes to native code as given, including 0.
     */
    @Override
    public int clearSecureState(long hApplication) {
        int result;
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.clearSecureState(jniDeviceObject, hApplication);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    /**
     * The application handle is not validated on the Java side, so any long value reaches the
     * native call.
     */
    @Override
    public int closeApplication(long hApplication) {
        int result;
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.closeApplication(jniDeviceObject, hApplication);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    /**
     * Same pattern as closeApplication: only the native handle is checked before forwarding
     * hContainer.
     */
    @Override
    public int closeContainer(long hContainer) {
        int result;
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.closeContainer(jniDeviceObject, hContainer);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    /**
     * Closing leaves jniDeviceObject untouched, so later calls still pass the zero-handle check
     * and reach native code.
     */
    @Override
    public int closeDevice() {
        int result;
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.closeDevice(jniDeviceObject);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    /**
     * Generic close for handles produced by the other methods, forwarded without a check.
     */
    @Override
    public int closeHandle(long hHandle) {
        int result;
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.closeHandle(jniDeviceObject, hHandle);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int createApplication(String psAppName, String psAdminPin,
                                 int adminPinType, String psUserPin, int dwMaxRetryCount,
                                 int dwCreateFileRights, EsType<Long> phApplication) {
        int result;
        // The name and both PINs must be non-empty. The pin type, retry count and file-creation
        // rights are integers passed through without range checks.
        if (TextUtils.isEmpty(psAppName) || TextUtils.isEmpty(psAdminPin) || phApplication == null
                || TextUtils.isEmpty(psUserPin)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // The new application handle comes back in element 0. It is stored into phApplication even
        // on failure, in which case the holder gets 0 unless the native call wrote something.
        long[] app = new long[]{0};
        result = IEsDeviceAPIJNI.createAppication(jniDeviceObject, psAppName, psAdminPin,
                adminPinType, psUserPin, dwMaxRetryCount, dwCreateFileRights, app);
        phApplication.setData(app[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int createContainer(long hApplication, String psContainerName,
                               EsType<Long> phContainer) {
        int result;
        // The container name must be non-empty. The handle returned in container[0] is copied to
        // phContainer whatever the result.
        if (TextUtils.isEmpty(psContainerName) || phContainer == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        long[] container = new long[]{0};
        result = IEsDeviceAPIJNI.createContainer(jniDeviceObject, hApplication,
                psContainerName, container);
        phContainer.setData(container[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int createFile(long hApplication, String psFileName, int dwFileSize, int dwReadRights,
                          int dwWriteRights) {
        int result;
        // Only the name is checked. Size and read/write rights go to native code as given, so a
        // zero or negative size is left for the device to judge.
        if (TextUtils.isEmpty(psFileName)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.createFile(jniDeviceObject, hApplication, psFileName, dwFileSize,
                dwReadRights, dwWriteRights);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int decrypt(long hKey, byte[] encryptedData, byte[] pbDest,
                       EsType<Integer> pdwDataLength) {
        // encryptedData may be empty but not null; its length is what gets sent.
        if ((encryptedData == null) || (pbDest == null) || (pdwDataLength == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // The array carries pbDest's capacity into the native call, and the value left in it
        // afterwards is reported through pdwDataLength. With a 64-byte pbDest, for example, the
        // native call first sees 64.
        int[] length = new int[]{pbDest.length};
        int result = IEsDeviceAPIJNI
                .decrypt(jniDeviceObject, hKey, encryptedData, encryptedData.length,
                        pbDest, length);
        pdwDataLength.setData(length[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int decryptFinal(long hKey, byte[] pbData, EsType<Integer> pdwDataLength) {
        // Starts at 0 and is set to the buffer length only after the checks pass. An early return
        // therefore leaves pdwDataLength untouched.
        int[] length = new int[]{0};
        if ((pbData == null) || (pdwDataLength == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        length[0] = pbData.length;
        // Only the output buffer and its capacity are sent; no input data is passed.
        int result = IEsDeviceAPIJNI.decryptFinal(jniDeviceObject, hKey, pbData, length);
        pdwDataLength.setData(length[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int decryptInit(long hKey, BlockCipherParam blockCipherParam) {
        int result;
        // The parameter object itself is handed to native code, unlike macInit, which serializes
        // its BlockCipherParam to bytes first.
        if (blockCipherParam == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.decryptInit(jniDeviceObject, hKey, blockCipherParam);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int decryptUpdate(long hKey, byte[] pbEncryptedData,
                             byte[] pbData, EsType<Integer> pdwDataLength) {
        int result;
        if ((pbEncryptedData == null) || (pbData == null) || (pdwDataLength == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // pbData is the output buffer here, and its length is the capacity offered. The encrypted
        // input goes in with its own length.
        int[] length = new int[]{pbData.length};
        result = IEsDeviceAPIJNI.decryptUpdate(jniDeviceObject, hKey, pbEncryptedData,
                pbEncryptedData.length, pbData, length);
        pdwDataLength.setData(length[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int deleteApplication(String psAppName) {
        int result;
        // Deletion is by name rather than by an open application handle.
        if (TextUtils.isEmpty(psAppName)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.deleteAppiclation(jniDeviceObject, psAppName);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int deleteContainer(long hApplication, String psContainerName) {
        int result;
        // The container is named within the application given by hApplication.
        if (TextUtils.isEmpty(psContainerName)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.deleteContainer(jniDeviceObject, hApplication, psContainerName);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int deleteFile(long hApplication, String psFileName) {
        int result;
        // The name must be non-null and non-empty before the file is removed from the application.
        if (psFileName == null || TextUtils.isEmpty(psFileName)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.deleteFile(jniDeviceObject, hApplication, psFileName);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int devAuth(String secret) {
        int result;
        byte[] secArray;
        // An empty or null secret is rejected before the handle check, consistent with the other
        // methods.
        if (TextUtils.isEmpty(secret)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // String.getBytes uses the platform default charset, so the bytes sent depend on it for
        // non-ASCII secrets.
        secArray = secret.getBytes();
        result = IEsDeviceAPIJNI.devAuth(jniDeviceObject, secArray, secArray.length);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int digest(long hHash, byte[] pbData, byte[] pbHashValue,
                      EsType<Integer> pdwHashLength) {
        int result;
        // One-shot hash over all of pbData. pbHashValue's length is offered as the capacity, and
        // the native value is reported through pdwHashLength.
        if ((pbData == null) || (pbHashValue == null) || (pdwHashLength == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        int[] length = new int[]{pbHashValue.length};
        result = IEsDeviceAPIJNI.digest(jniDeviceObject, hHash, pbData, pbData.length, pbHashValue,
                length);
        pdwHashLength.setData(length[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int digestFinal(long hHash, byte[] pbHashValue, EsType<Integer> pdwHashLength) {
        int result;
        if ((pbHashValue == null) || (pdwHashLength == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // Only the output buffer is sent here, with its length as the capacity.
        int[] hashlength = new int[]{pbHashValue.length};
        result = IEsDeviceAPIJNI.digestFinal(jniDeviceObject, hHash, pbHashValue, hashlength);
        pdwHashLength.setData(hashlength[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int digestInit(
            int eHASHAlgorithmID, EccPublicKeyBlob pEccPubKeyBlob, String szID,
            EsType<Long> phHash) {
        int result;
        long[] hash = new long[]{0};
        // Only the output holder is required. pEccPubKeyBlob and szID may be null and are
        // forwarded as they are.
        if (phHash == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // The ID is passed zero-terminated
        byte[] szIDBytes = null;
        if (szID != null) {
            // The array is one byte longer than the encoded ID and its last byte stays 0. An ID of
            // "abc" becomes 4 bytes, and 4 is sent as the length.
            szIDBytes = new byte[szID.getBytes().length + 1];
            System.arraycopy(szID.getBytes(), 0, szIDBytes, 0, szID.getBytes().length);
        }
        result = IEsDeviceAPIJNI.digestInit(jniDeviceObject, eHASHAlgorithmID, pEccPubKeyBlob,
                szIDBytes, (szIDBytes == null) ? 0 : szIDBytes.length, hash);
        // The hash handle from hash[0] is stored even if the native call failed.
        phHash.setData(hash[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int digestUpdate(long hHash, byte[] pbData) {
        int result;
        // An empty pbData is allowed and sent with length 0.
        if ((pbData == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.digestUpdate(jniDeviceObject, hHash, pbData, pbData.length);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int eccExportSessionKey(
            long hKey, int algId, EccPublicKeyBlob pEccPubKeyBlob,
            EccCipherBlob pEccCipherBlob, EsType<Long> phKey) {
        int result;
        long[] hKeyLong = new long[]{0};
        // The public key blob, the cipher blob and the output holder are required. The source key
        // handle and the algorithm id are forwarded unchecked.
        if (pEccCipherBlob == null || pEccCipherBlob == null || phKey == null
                || pEccPubKeyBlob == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.eccExportSessionKey(jniDeviceObject, hKey, algId,
                pEccPubKeyBlob, pEccCipherBlob, hKeyLong);
        // The session key handle is written to phKey whatever the result code.
        phKey.setData(hKeyLong[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int eccPriKeyOperation(long hAsymmKey,
                                  EccCipherBlob pEccCipherBlob,
                                  byte[] pbPlain,
                                  EsType<Integer> pdwPlainBufferLength) {
        int result;
        if (pEccCipherBlob == null || pbPlain == null || pdwPlainBufferLength == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // pbPlain's length is the capacity offered. pdwPlainBufferLength receives the value the
        // native call leaves.
        int[] length = new int[]{pbPlain.length};
        result = IEsDeviceAPIJNI.eccPriKeyOperation(jniDeviceObject, hAsymmKey, pEccCipherBlob,
                pbPlain, length);
        pdwPlainBufferLength.setData(length[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int eccSignData(long hHash, byte[] pbData, EccSignatureBlob pSignatureBlob) {
        int result;
        // The signature is delivered through the pSignatureBlob object passed in, so the method
        // returns only the code.
        if ((pbData == null) || (pSignatureBlob == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.eccSignData(jniDeviceObject, hHash, pbData, pbData.length,
                pSignatureBlob);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int eccVerify(EccPublicKeyBlob pEccPubKeyBlob, byte[] pbData,
                         EccSignatureBlob pSignatureBlob) {
        int result;
        // Verification uses an external public key blob and no device handle other than the native
        // object. The outcome is carried only by the returned code.
        if (pEccPubKeyBlob == null || pbData == null || pSignatureBlob == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.eccVerify(jniDeviceObject, pEccPubKeyBlob, pbData, pbData.length,
                pSignatureBlob);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int encrypt(long hKey, byte[] pbData,
                       byte[] pbEncryptedData,
                       EsType<Integer> pdwEncryptedDataLength) {
        int result;
        if ((pbData == null) || (pbEncryptedData == null) || (pdwEncryptedDataLength == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // pbEncryptedData's length is the capacity. The reported length comes from the native
        // call, not from pbData.length.
        int[] length = new int[]{pbEncryptedData.length};
        result = IEsDeviceAPIJNI.encrypt(jniDeviceObject, hKey, pbData, pbData.length,
                pbEncryptedData, length);
        pdwEncryptedDataLength.setData(length[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int encryptFinal(long hKey, byte[] pbData, EsType<Integer> pdwDataLength) {
        int result;
        if ((pbData == null) || (pdwDataLength == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // As in decryptFinal, only the output buffer is passed, with its length as the capacity.
        int[] length = new int[]{pbData.length};
        result = IEsDeviceAPIJNI.encryptFinal(jniDeviceObject, hKey, pbData, length);
        pdwDataLength.setData(length[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int encryptInit(long hKey, BlockCipherParam blockCipherParam) {
        int result;
        // As in decryptInit, the parameter object is passed directly, not serialized.
        if (blockCipherParam == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.encryptInit(jniDeviceObject, hKey, blockCipherParam);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int encryptUpdate(long hKey, byte[] pbData,
                             byte[] pbEncrypted, EsType<Integer> pdwEncryptedLen) {
        int result;
        if ((pbData == null) || (pbEncrypted == null) || (pdwEncryptedLen == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // The capacity is pbEncrypted.length, and the reported length overwrites it after the
        // native call.
        int[] length = new int[]{pbEncrypted.length};
        result = IEsDeviceAPIJNI.encryptUpdate(jniDeviceObject, hKey, pbData, pbData.length,
                pbEncrypted, length);
        pdwEncryptedLen.setData(length[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int enumApplication(List<String> apps) {
        int result;
        // The caller's list is appended to and never cleared, so existing entries stay in front of
        // the new names.
        if (apps == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // A fixed 4096-byte buffer is offered, with 4096 as the capacity. The native call replaces
        // outAppNum[0] with the number of bytes it used.
        byte[] appNames = new byte[4096];
        int[] outAppNum = new int[]{4096};
        result = IEsDeviceAPIJNI.enumApplciation(jniDeviceObject, appNames, outAppNum);
        LogUtil.i(TAG, String.format("result code 0x%x", result));

        // Parsing happens only on result 0. Any other code leaves the list unchanged.
        if (result == 0) {
            LogUtil.i(TAG, String.format("appNames:%s, outAppNum:%d",
                    BytesUtil.bytesToHexString(appNames), outAppNum[0]));
            // Names come back zero-separated
            int start = 0;
            // Only the first outAppNum[0] bytes are scanned. Each zero byte ends a name, and runs
            // of zeros add nothing, so "A\0BC\0\0" with length 6 gives "A" and "BC". Bytes after
            // the last zero within the length are not added.
            for (int end = 0; end < outAppNum[0]; end++) {
                if (appNames[end] == 0) {
                    if (end > start) {
                        // Names are decoded with the platform default charset.
                        apps.add(new String(
                                Arrays.copyOfRange(appNames, start, end)));
                    }
                    start = end + 1;
                }
            }
        }
        return result;
    }

    @Override
    public int enumContainer(long hApplication, List<String> containers) {
        int result;
        if (containers == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // Same layout as enumApplication, but the buffer and the offered capacity are 2048 bytes.
        byte[] containerName = new byte[2048];
        int[] containerNum = new int[]{2048};
        result = IEsDeviceAPIJNI.enumContainer(jniDeviceObject, hApplication, containerName,
                containerNum);
        LogUtil.i(TAG, String.format("result code 0x%x", result));

        if (result == 0) {
            int start = 0;
            // Zero-separated parsing as in enumApplication: empty segments are skipped and only
            // completed names are appended.
            for (int end = 0; end < containerNum[0]; end++) {
                if (containerName[end] == 0) {
                    if (end > start) {
                        containers.add(new String(
                                Arrays.copyOfRange(containerName, start, end)));
                    }
                    start = end + 1;
                }
            }
        }
        return result;
    }

    @Override
    public int enumFiles(long hApplication, List<String> fileNames) {
        int result;
        if (fileNames == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // File names use a 2048-byte buffer and the same zero-separated format.
        byte[] names = new byte[2048];
        int[] nameLen = new int[]{2048};
        result = IEsDeviceAPIJNI.enumFiles(jniDeviceObject,
                hApplication, names, nameLen);
        LogUtil.i(TAG, String.format("result code 0x%x", result));

        if (result == 0) {
            int start = 0;
            // The scan is limited to the reported length nameLen[0], and each terminated,
            // non-empty segment becomes one list entry.
            for (int end = 0; end < nameLen[0]; end++) {
                if (names[end] == 0) {
                    if (end > start) {
                        fileNames.add(new String(
                                Arrays.copyOfRange(names, start, end)));
                    }
                    start = end + 1;
                }
            }
        }
        return result;
    }

    @Override
    public int exportCertificate(long hContainer, boolean bSignFlag,
                                 byte[] pbCert, EsType<Integer> pdwCertBufferLength) {
        int result;
        if ((pbCert == null) || (pdwCertBufferLength == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // pbCert's length is offered as the capacity, and the size reported back goes to
        // pdwCertBufferLength. bSignFlag is passed through unchanged.
        int[] length = new int[]{pbCert.length};
        result = IEsDeviceAPIJNI.exportCertificate(jniDeviceObject, hContainer, bSignFlag, pbCert,
                length);
        pdwCertBufferLength.setData(length[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int exportECCPublicKey(long hContainer, boolean flag,
                                  EccPublicKeyBlob pPB) {
        int result;
        // The blob object pPB is the only output and is handed to native code. flag is forwarded
        // as given.
        if (pPB == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.exportECCPublicKey(jniDeviceObject, hContainer, flag, pPB);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int exportRSAPublicKey(long hContainer, boolean flag,
                                  RSAPublicKeyBlob pPB) {
        int result;
        // Same as exportECCPublicKey, but with an RSA public key blob.
        if (pPB == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.exportRSAPublicKey(jniDeviceObject, hContainer, flag, pPB);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int extECCEncrypt(EccPublicKeyBlob pPB, byte[] in,
                             EccCipherBlob out) {
        int result;
        // Encrypts with an external public key. The result goes into the out blob object, and the
        // input is sent with its length.
        if (pPB == null || in == null || out == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.extECCEncrypt(jniDeviceObject, pPB, in, in.length, out);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int extRSAPubKeyOperation(RSAPublicKeyBlob pPB, byte[] in,
                                     byte[] pbOut, EsType<Integer> pdwOutLen) {
        int result;
        if (pPB == null || in == null || pbOut == null || pdwOutLen == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // pbOut's length is the capacity, and pdwOutLen receives the native-reported length.
        int[] length = new int[]{pbOut.length};
        result = IEsDeviceAPIJNI.extRSAPubKeyOperation(jniDeviceObject, pPB, in, in.length, pbOut,
                length);
        pdwOutLen.setData(length[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int genECCKeyPair(long hContainer, EccPublicKeyBlob pPB) {
        int result;
        // pPB is the only output object, and the container handle is forwarded unchecked.
        if (pPB == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.genECCKeyPair(jniDeviceObject, hContainer, pPB);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int genRSAKeyPair(long hContainer, int iKeyBits,
                             RSAPublicKeyBlob pPB) {
        int result;
        // iKeyBits is not validated here. The device decides which sizes it accepts.
        if (pPB == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.genRSAKeyPair(jniDeviceObject, hContainer, iKeyBits, pPB);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int genRandom(int len, byte[] out) {
        int result;
        // A length of zero or less is rejected. len is not compared with out.length here, so the
        // caller sizes out.
        if (len <= 0 || out == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.genRandom(jniDeviceObject, len, out);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int generateAgreementDataAndKeyWithECC(
            long hContainer, int ulAlgId, EccPublicKeyBlob pSponsorECCPublicKeyBlob,
            EccPublicKeyBlob pSponsorTmpECCPublicKeyBlob, byte[] pbID, byte[] pbRespID,
            EccPublicKeyBlob pTmpECCPublicKeyBlob, EsType<Long> phAgreementKey) {
        int result;
        // All six object arguments are required. Both ID arrays are sent with their own lengths,
        // and the agreement key handle comes back through hLong.
        if (pSponsorECCPublicKeyBlob == null || pSponsorTmpECCPublicKeyBlob == null
                || pbID == null || phAgreementKey == null || pbRespID == null
                || pTmpECCPublicKeyBlob == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        long[] hLong = new long[]{0};
        result = IEsDeviceAPIJNI.generateAgreementDataAndKeyWithECC(jniDeviceObject, hContainer,
                ulAlgId, pSponsorECCPublicKeyBlob, pSponsorTmpECCPublicKeyBlob, pbID, pbID.length,
                pbRespID, pbRespID.length, pTmpECCPublicKeyBlob, hLong);
        phAgreementKey.setData(hLong[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int generateAgreementDataWithECC(
            long hContainer, int ulAlgId, byte[] pbID, EccPublicKeyBlob pTmpECCPublicKeyBlob,
            EsType<Long> phAgreementKey) {
        int result;
        // Only one ID is sent here. The temporary public key blob goes to native code, and the
        // handle in hLong[0] is stored whatever the result.
        if (pbID == null || phAgreementKey == null || pTmpECCPublicKeyBlob == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        long[] hLong = new long[]{0};
        result = IEsDeviceAPIJNI.generateAgreemntDataWithECC(jniDeviceObject, hContainer, ulAlgId,
                pbID, pbID.length, pTmpECCPublicKeyBlob, hLong);
        phAgreementKey.setData(hLong[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int generateKeyWithECC(long hContainer,
                                  EccPublicKeyBlob pEccPublicKeyBlob,
                                  EccPublicKeyBlob pTmpECCPublicKeyBlob, byte[] pbID,
                                  EsType<Long> phAgreementKey) {
        int result;
        // Takes the peer's public key and temporary key blobs plus an ID, and returns the
        // agreement key handle through phAgreementKey.
        if (pEccPublicKeyBlob == null || pTmpECCPublicKeyBlob == null || pbID == null
                || phAgreementKey == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        long[] hLong = new long[]{0};
        result = IEsDeviceAPIJNI.generateKeyWithECC(jniDeviceObject, hContainer,
                pEccPublicKeyBlob, pTmpECCPublicKeyBlob, pbID, pbID.length, hLong);
        phAgreementKey.setData(hLong[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int getContainerType(long hContainer, EsType<Integer> pulContainerType) {
        int result;
        if (pulContainerType == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // The container type comes back as an int in type[0]. It is copied even on failure, in
        // which case it stays 0 unless the native call wrote it.
        int[] type = new int[]{0};
        result = IEsDeviceAPIJNI.getContainerType(jniDeviceObject, hContainer, type);
        pulContainerType.setData(type[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int getDevInfo(DevInfo pDevInfo) {
        int result;

        if (pDevInfo == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }

        // Unlike the other output buffers, the length array starts at 0 rather than at the buffer
        // size. The native call fills the 2048-byte buffer and reports the used length in
        // bufferLength[0].
        byte[] buffer = new byte[2048];
        int[] bufferLength = new int[]{0};

        result = IEsDeviceAPIJNI.getDevInfo(jniDeviceObject, buffer, bufferLength);
        LogUtil.i(TAG, String.format("result code 0x%x", result));

        if (result == 0) {
            try {
                // pDevInfo is filled by deserializing the buffer from offset 0. This happens only
                // when the native call returned 0.
                pDevInfo.deSerialize(buffer, 0);
                Log.e(TAG, "changdu" + bufferLength[0]);
                Log.e(TAG, BytesUtil.bytesToHexString(buffer, 0, bufferLength[0]));
                Log.e(TAG, pDevInfo.toString());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                // -4 is returned when deserialization throws either reflection exception, which
                // keeps it apart from the codes the native call returns.
                return -4;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                return -4;
            }
        }

        return result;
    }

    @Override
    public int getFileInfo(long hApplication, String psFileName,
                           FileAttribute pFileAttr) {
        int result;
        // The name must be non-empty, and the attribute object is filled by the native call.
        // readFile relies on this method to learn the file size.
        if (TextUtils.isEmpty(psFileName) || pFileAttr == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.getFileInfo(jniDeviceObject, hApplication, psFileName, pFileAttr);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    /**
     * Exposes the raw native handle shared by all calls; it is 0 if native object creation failed.
     */
    public long getJniObjectHandle() {
        return jniDeviceObject;
    }

    @Override
    public int getRemainRetryCount(long hApplication, int pinType,
                                   EsType<Integer> pulMaxRetryCount, EsType<Integer> pulRemainRetryCount,
                                   EsType<Boolean> bIsLocked) {
        int result;
        // No argument checks are made, so all three holders must be non-null: they are written
        // after the native call, whatever the result.
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        int[] maxTime = new int[]{0};
        int[] currentTime = new int[]{0};
        // The three one-element arrays receive the maximum count, the remaining count and the
        // locked flag in one native call.
        boolean[] locked = new boolean[]{false};
        result = IEsDeviceAPIJNI.getRemainRetryCount(jniDeviceObject, hApplication, pinType,
                maxTime, currentTime, locked);
        pulMaxRetryCount.setData(maxTime[0]);
        pulRemainRetryCount.setData(currentTime[0]);
        bIsLocked.setData(locked[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int importCertificate(long hContainer, boolean flag, byte[] inData) {
        int result;
        if (inData == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // The certificate bytes are logged at debug level before being sent with their length.
        LogUtil.d("Cert Data", inData);
        result = IEsDeviceAPIJNI.importCertificate(jniDeviceObject, hContainer, flag, inData,
                inData.length);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int importECCKeyPair(long hContainer,
                                EnvelopedKeyBlob pkbEnvelopedKeyBlob) {
        int result;
        // The enveloped key blob is forwarded as an object and is not serialized here.
        if (pkbEnvelopedKeyBlob == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.importECCKeyPair(jniDeviceObject, hContainer, pkbEnvelopedKeyBlob);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int importRSAKeyPair(long hContainer, int dwKeyBits,
                                byte[] coLong, byte[] coLongLen) {
        int result;
        // Both arrays are required and each is sent with its own length. dwKeyBits is not checked.
        if (coLong == null || coLongLen == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.importRSAKeyPair(jniDeviceObject, hContainer, dwKeyBits, coLong,
                coLong.length, coLongLen, coLongLen.length);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int importSessionKey(long hContainer, int ulAlgId,
                                byte[] SessionKey, EsType<Long> phKey) {
        int result;
        if (phKey == null || SessionKey == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // The imported key handle is returned through element 0 and stored whatever the result
        // code.
        long[] hKey = new long[]{0};
        result = IEsDeviceAPIJNI.importSessionKey(jniDeviceObject, hContainer, ulAlgId,
                SessionKey, SessionKey.length, hKey);
        phKey.setData(hKey[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int initDevice(String adminKey, String authKey) {
        int result;
        // Both keys must be non-empty strings and are passed as strings, unlike changeDevAuthKey,
        // which sends byte arrays.
        if (TextUtils.isEmpty(adminKey) || TextUtils.isEmpty(authKey)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.initDevice(jniDeviceObject, adminKey, authKey);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int mac(long hMac, byte[] pbData, byte[] pbMacData,
                   EsType<Integer> pdwMacDataLength) {
        int result;
        if ((pbData == null) || (pbMacData == null) || (pdwMacDataLength == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // One-shot MAC over pbData, with pbMacData's length as the capacity.
        int[] length = new int[]{pbMacData.length};
        result = IEsDeviceAPIJNI.mac(jniDeviceObject, hMac, pbData, pbData.length, pbMacData,
                length);
        pdwMacDataLength.setData(length[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int macFinal(long hMAC, byte[] pbMacData,
                        EsType<Integer> pdwMacDataLength) {
        int result;
        if ((pbMacData == null) || (pdwMacDataLength == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // Only the output buffer is sent, and the reported length replaces its capacity.
        int[] length = new int[]{pbMacData.length};
        result = IEsDeviceAPIJNI.macFinal(jniDeviceObject, hMAC, pbMacData, length);
        pdwMacDataLength.setData(length[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int macInit(long hKey, BlockCipherParam BlockCipherParam,
                       EsType<Long> phMac) {
        int result;
        if (BlockCipherParam == null || phMac == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        long[] hMac = new long[]{0};
        // The parameter is serialized to bytes before the call. If serialize throws, -4 is
        // returned and phMac is not written.
        try {
            result = IEsDeviceAPIJNI.macInit(jniDeviceObject, hKey, BlockCipherParam.serialize(),
                    hMac);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return -4;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return -4;
        }
        // Written only when serialization succeeded, but whatever the native result code is.
        phMac.setData(hMac[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int macUpdate(long hMac, byte[] pbData) {
        int result;
        // Empty data is accepted and sent with length 0.
        if ((pbData == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        result = IEsDeviceAPIJNI.macUpdate(jniDeviceObject, hMac, pbData, pbData.length);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int openApplication(String psAppName, EsType<Long> hApplication) {
        int result;
        // Only the output holder is checked. psAppName is forwarded even if null or empty.
        if (hApplication == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        long[] app = new long[]{0};
        result = IEsDeviceAPIJNI.openAppllication(jniDeviceObject, psAppName, app);
        hApplication.setData(app[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int openContainer(long hApplication, String psContainerName, EsType<Long> hContainer) {
        // Unlike openApplication, the container name must be non-empty here.
        if (TextUtils.isEmpty(psContainerName) || hContainer == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        long[] container = new long[]{0};
        int result = IEsDeviceAPIJNI.openContainer(jniDeviceObject, hApplication, psContainerName,
                container);
        hContainer.setData(container[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int readFile(long hApplication, String psFileName, int dwOffset,
                        int readFileSize, byte[] pbOutData,
                        EsType<Integer> pdwOutDataLength) {
        int result;
        if (TextUtils.isEmpty(psFileName) || (pbOutData == null) || pdwOutDataLength == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // Do not request more than the file holds after dwOffset
        FileAttribute fileInfo = new FileAttribute();
        // Goes through the public getFileInfo, so the file lookup is logged as well. Its result
        // only decides whether the read size is clamped.
        int iRes = getFileInfo(hApplication, psFileName, fileInfo);

        // If the lookup fails, readFileSize is sent exactly as the caller gave it.
        if (iRes == 0) {
            // For example, a 100-byte file read from offset 40 with readFileSize 256 asks the
            // device for the 60 bytes after the offset.
            if (fileInfo.fileSize - dwOffset < readFileSize) {
                readFileSize = fileInfo.fileSize - dwOffset;
            }
        }
        // The capacity offered is pbOutData.length, independent of readFileSize, and the native
        // value is reported through pdwOutDataLength.
        int[] outLength = new int[]{pbOutData.length};
        result = IEsDeviceAPIJNI.readFile(jniDeviceObject, hApplication, psFileName, dwOffset,
                readFileSize, pbOutData, outLength);
        pdwOutDataLength.setData(outLength[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int rsaExportSessionKey(long hContainer, int algId,
                                   RSAPublicKeyBlob pRsaPubKeyBlob,
                                   byte[] pbEncryptedKey,
                                   EsType<Long> pdwEncryptedKeyLen,
                                   EsType<Long> phKey) {
        int result;
        if (pRsaPubKeyBlob == null || pbEncryptedKey == null
                || pdwEncryptedKeyLen == null || phKey == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // A long array is used here because pdwEncryptedKeyLen holds a Long. It starts at
        // pbEncryptedKey's length as the capacity.
        long outEncryptedLength[] = new long[]{pbEncryptedKey.length};
        long[] hHandle = new long[]{0};
        result = IEsDeviceAPIJNI.rsaExportSessionKey(jniDeviceObject, hContainer, algId,
                pRsaPubKeyBlob, pbEncryptedKey, outEncryptedLength, hHandle);
        pdwEncryptedKeyLen.setData(outEncryptedLength[0]);
        // Both the encrypted length and the session key handle are written, whatever the result
        // code.
        phKey.setData(hHandle[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int rsaPriKeyOperation(long hAsymmKey, boolean flag, byte[] pbData,
                                  byte[] pbDecrypted, EsType<Integer> pdwDecryptedBufferLen) {
        int result;
        if ((pbData == null) || (pdwDecryptedBufferLen == null)
                || (pbDecrypted == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // This overload calls rsaPriKeyOperationEx: pbData is the input, and pbDecrypted is the
        // output buffer whose length is the capacity.
        int[] decryptedLength = new int[]{pbDecrypted.length};
        result = IEsDeviceAPIJNI.rsaPriKeyOperationEx(jniDeviceObject, hAsymmKey, flag, pbData,
                pbData.length, pbDecrypted, decryptedLength);
        pdwDecryptedBufferLen.setData(decryptedLength[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int rsaPriKeyOperation(long hAsymmKey, byte[] pbDecrypted,
                                  byte[] pbData, EsType<Integer> pdwEncryptedBufferLen) {
        int result;
        if ((pbData == null) || (pdwEncryptedBufferLen == null)
                || (pbDecrypted == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // In this overload the roles are reversed: pbDecrypted is the input sent with its length,
        // and pbData is the output buffer whose capacity goes in dataLength.
        int[] dataLength = new int[]{pbData.length};
        result = IEsDeviceAPIJNI.rsaPriKeyOperation(jniDeviceObject, hAsymmKey, pbDecrypted,
                pbDecrypted.length, pbData, dataLength);
        pdwEncryptedBufferLen.setData(dataLength[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int rsaSignData(long hHash, byte[] pbData,
                           byte[] pbSignData, EsType<Integer> pdwSignDataLength) {
        int result;
        if ((pbSignData == null) || (pdwSignDataLength == null) || (pbData == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // pbSignData's length is the capacity, and the native-reported signature length goes to
        // pdwSignDataLength.
        int[] length = new int[]{pbSignData.length};
        result = IEsDeviceAPIJNI.rsaSignData(jniDeviceObject, hHash, pbData, pbData.length,
                pbSignData, length);
        pdwSignDataLength.setData(length[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int rsaVerify(RSAPublicKeyBlob pRsaPubKeyBlob, byte[] pbData,
                         byte[] pbSignData) {
        int result;
        if (pRsaPubKeyBlob == null || pbSignData == null || pbData == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // Both the data and the signature are sent with their lengths, and the verdict is only the
        // returned code.
        result = IEsDeviceAPIJNI.rsaVerify(jniDeviceObject, pRsaPubKeyBlob, pbData, pbData.length,
                pbSignData, pbSignData.length);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int setSymmKey(long hDev, byte[] pbKey, int ulAlgID,
                          EsType<Long> phKey) {
        int result;
        if ((pbKey == null) || (phKey == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        long[] hKey = new long[]{0};
        // Unlike most methods, no length accompanies pbKey, and hDev is passed alongside the
        // shared native handle.
        result = IEsDeviceAPIJNI.setSymmKey(jniDeviceObject, hDev, pbKey, ulAlgID, hKey);
        phKey.setData(hKey[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int unblockPIN(long hApplication, String psAdminPin,
                          String psNewPin, EsType<Integer> outRetryCount) {
        int result;
        if (TextUtils.isEmpty(psAdminPin) || TextUtils.isEmpty(psNewPin) || outRetryCount == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        int[] count = new int[]{0};
        // Forwards to the native unlockPIN. The retry count is copied into outRetryCount whatever
        // the result.
        result = IEsDeviceAPIJNI.unlockPIN(jniDeviceObject, hApplication, psAdminPin, psNewPin,
                count);
        outRetryCount.setData(count[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int verifyPIN(long iHandle, int pinType, String psPIN,
                         EsType<Integer> outRetryCount) {
        int result;
        if (TextUtils.isEmpty(psPIN) || outRetryCount == null) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        int[] count = new int[]{0};
        // iHandle and pinType go through unchecked. The retry count in count[0] is reported even
        // when verification fails.
        result = IEsDeviceAPIJNI.verifyPIN(jniDeviceObject, iHandle, pinType, psPIN, count);
        outRetryCount.setData(count[0]);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }

    @Override
    public int writeFile(long hApplication, String psName, int dwOffset,
                         byte[] pbData) {
        int result;
        if (TextUtils.isEmpty(psName) || (pbData == null)) {
            return 167772166;
        }
        if (jniDeviceObject == 0) {
            return 167772165;
        }
        // The whole of pbData is written starting at dwOffset, and the offset is not checked
        // against the file size here.
        result = IEsDeviceAPIJNI.writeFile(jniDeviceObject, hApplication, psName, dwOffset, pbData
                , pbData.length);
        LogUtil.i(TAG, String.format("result code 0x%x", result));
        return result;
    }
}
