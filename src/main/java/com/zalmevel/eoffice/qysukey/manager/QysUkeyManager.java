/*
 * Drives a hardware signing key through the device SDK: connecting by serial number, checking the
 * PIN, reading a seal image, and turning a Base64 digest into a timestamped PKCS7 signature. The
 * singleton must have init called first so the device object exists. Every device operation is
 * posted to one HandlerThread, so operations run one at a time in posting order, and listeners are
 * called on that worker thread. They share the serial number, the application and container
 * handles, and the PKCS7 object without locking. operatorUkey opens the application, then the
 * container, then loads the certificate, keeping each result so later calls skip finished steps;
 * startConnect and disconnect clear that state.
 */
package com.zalmevel.eoffice.qysukey.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.mividex.gmstd.EsGmDevice;
import com.mividex.sdk.gm.ConstantsUtil;
import com.mividex.sdk.gm.EsType;
import com.mividex.sdk.gm.beans.FileAttribute;
import com.mividex.security.EsUtils;
import com.zalmevel.eoffice.util.Base64;
import com.zalmevel.eoffice.qysukey.Constants;
import com.zalmevel.eoffice.qysukey.QysErrorCode;
import com.zalmevel.eoffice.qysukey.bean.OperatorResult;
import com.zalmevel.eoffice.qysukey.bean.OperatorStep;
import com.zalmevel.eoffice.qysukey.bean.UkeyModel;
import com.zalmevel.eoffice.qysukey.impl.QysConnectListener;
import com.zalmevel.eoffice.qysukey.impl.QysReadSealListener;
import com.zalmevel.eoffice.qysukey.impl.QysSignResultListener;
import com.zalmevel.eoffice.qysukey.impl.QysVerifyPinListener;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QysUkeyManager {

    /**
     * Set only by init; readUkeySeal passes it to the disk cache.
     */
    private static Context mContext;
    /**
     * Created eagerly when the class loads, so getInstance needs no synchronization.
     */
    private static QysUkeyManager instance = new QysUkeyManager();

    /**
     * Obtained once by the first init call. startConnect calls it without a null check, so init
     * must run before any connect.
     */
    private static EsGmDevice mEsDevice;
    /**
     * Backed by the single worker thread started in the static block, so posted operations never
     * overlap and run first in, first out.
     */
    public static final Handler ASYNC_THREAD_HANDLER;
    /**
     * volatile, so a getConnectDeviceSn call on another thread sees the serial last written on the
     * worker thread.
     */
    private volatile String mDeviceSn;
    /**
     * Null until initCertPkcs has parsed the key's certificate; signature needs it to build
     * attribute bytes and the final PKCS7.
     */
    private QysPdfPKCS7 mPdfPkcs7;
    /**
     * Certificate Base64 keyed by device serial. startConnect and disconnect leave it, so
     * reconnecting the same key reuses its certificate without exporting it again.
     */
    private Map<String, String> mCacheCertMaps = new HashMap<>();

    // 应用和容器句柄
    private long mCurrentAppHandle;
    /**
     * Zero means not opened; operatorUkey treats any non-zero value as an open handle and skips
     * that step.
     */
    private long mCurrentContainerHandle;

    static {
        HandlerThread workThread = new HandlerThread(QysUkeyManager.class.getName());
        workThread.start();
        ASYNC_THREAD_HANDLER = new Handler(workThread.getLooper());
    }

    public static void init(Context context) {
        mContext = context;
        if (mEsDevice == null) {
            mEsDevice = EsGmDevice.getInstance(mContext);
        }
    }

    public static QysUkeyManager getInstance() {
        return instance;
    }

    private QysUkeyManager() {
    }

    /**
     * Overwrites the stored serial with an empty string whenever no key is connected, so callers
     * get an empty string rather than a stale serial.
     */
    public String getConnectDeviceSn() {
        if (mEsDevice == null || !mEsDevice.isConnected()) {
            mDeviceSn = "";
        }
        return mDeviceSn;
    }

    /*---------------------- 启动连接 -------------------------*/
    public void startConnect(final String bluetoothUkeySN, final QysConnectListener connectListener) {
        ASYNC_THREAD_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // Handles and the PKCS7 object are reset so that nothing opened for a previous key
                // is reused for the new one. This runs on the worker thread, after any operation
                // posted before.
                mDeviceSn = bluetoothUkeySN;
                mPdfPkcs7 = null;
                mCurrentAppHandle = 0;
                mCurrentContainerHandle = 0;

                // The previous device session is closed and disconnected before connecting, so at
                // most one key is used at a time.
                mEsDevice.closeDevice();
                if (mEsDevice != null && mEsDevice.isConnected()) {
                    mEsDevice.disconnect();
                }

                // The serial string is sent as bytes in the platform default charset; any non-zero
                // return is reported as a connection failure.
                int nRet = mEsDevice.connect(2, bluetoothUkeySN.getBytes());
                if (nRet != 0) {
                    if (connectListener != null) {
                        connectListener.onConnectFaild(Constants.Msg.BLUETOOTH_CONNECT_FAILD);
                    }
                } else {
                    if (connectListener != null) {
                        connectListener.onConnected();
                    }
                }
            }
        });
    }

    /*---------------------- 检验pin码 -------------------------*/
    public void verifyPin(final String userPin, final QysVerifyPinListener listener) {
        // With no listener the call returns at once and queues nothing.
        if (listener == null) {
            return;
        }
        ASYNC_THREAD_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // Only the application handle is needed for a PIN check, so no container or
                // certificate is opened here.
                OperatorResult result = operatorUkey(OperatorStep.OpenApp);
                if (!QysErrorCode.UEKY_SUCCESS.equals(result.getErrCode())) {
                    listener.onVerifyFaild(result.getErrCode(), result.getErrMsg());
                    return;
                }
                EsType<Integer> retryTimes = new EsType<>();
                int nRet = mEsDevice.verifyPIN(mCurrentAppHandle, 1, userPin, retryTimes);
                if (nRet != 0) {
                    // The two device codes are mapped to the locked and wrong-PIN results. The
                    // third argument is the retry count as text: "0" when locked, the
                    // device-reported count on a wrong PIN (3 left gives "3"), or "-1" if the
                    // device filled in nothing.
                    if (nRet == 167772197) {
                        // 账户已被锁住
                        listener.onVerifyFaild(QysErrorCode.UKEY_ERR_LOCKED, Constants.Msg.UKEY_ALREADY_LOCKED, "0");
                    } else if (nRet == 167772196) {
                        // 校验失败
                        listener.onVerifyFaild(QysErrorCode.UKEY_ERR_VERIFYPIN, Constants.Msg.PIN_VERIFY_FAILD, String.valueOf(null != retryTimes.getData() ? retryTimes.getData().intValue() : "-1"));
                    } else {
                        // Any other non-zero return is reported as an initialization failure.
                        listener.onVerifyFaild(QysErrorCode.UKEY_ERR_INIT, Constants.Msg.UKEY_INIT_FAILD);
                    }
                } else {
                    listener.onVerifySuccess();
                }
            }
        });
    }

    /**
     * @param degist Base64编码的摘要，pk7格式的签名串通过listener回调
     */

    public void signature(final String degist, final QysSignResultListener listener) {
        if (listener == null) {
            return;
        }
        ASYNC_THREAD_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // ReadCert guarantees an open application, an open container and a built PKCS7
                // object before the digest is signed.
                OperatorResult result = operatorUkey(OperatorStep.ReadCert);
                if (!QysErrorCode.UEKY_SUCCESS.equals(result.getErrCode())) {
                    listener.onSignError(result.getErrCode(), result.getErrMsg());
                    return;
                }

                // Signing runs in four steps: the decoded document digest is wrapped into
                // authenticated attributes, those bytes are hashed with SHA-256 on the device, the
                // hash algorithm OID is prefixed, and the key signs the result with RSA.
                byte[] hash = Base64.decodeBase64(degist);
                // 对认证属性做摘要后加上摘要算法OID，再交给Ukey签名
                byte[] signHash = EsUtils.addHashOid(
                        ConstantsUtil.gmHashId2EsHashId(ConstantsUtil.SGD_SHA256),
                        getHashData(
                                getAuthenticatedAttributeSet(hash)));
                // The 4096-byte buffer is an upper bound; the length the device reports is used to
                // trim it.
                byte[] signature = new byte[4096];
                EsType<Integer> signatureLen = new EsType<Integer>();
                int nRet = mEsDevice.rsaSignData(mCurrentContainerHandle, signHash, signature, signatureLen);
                if (nRet != 0) {
                    listener.onSignError(QysErrorCode.UKEY_ERR_RSASIGNDATA, Constants.Msg.SIGN_FAILD);
                    return;
                }
                byte[] ukeySignData = Arrays.copyOf(signature, signatureLen.getData());
                // The original document digest, not the attribute hash, is passed again so the
                // PKCS7 can embed it alongside the key's signature.
                String encstr_p7 = getP7Data(hash, ukeySignData);
                listener.onSignResult(encstr_p7);
            }
        });
    }

    private boolean hasUkeyConnected() {
        return mEsDevice != null && mEsDevice.isConnected();
    }

    /*---------------------- 断开连接 -------------------------*/
    public void disconnect() {
        // Drops queued operations that have not started yet. An operation already running still
        // finishes and calls its listener; the key is disconnected on the worker thread after it.
        ASYNC_THREAD_HANDLER.removeCallbacksAndMessages(null);
        ASYNC_THREAD_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (hasUkeyConnected()) {
                    mEsDevice.disconnect();
                }
                mDeviceSn = null;
                mPdfPkcs7 = null;
                mCurrentAppHandle = 0;
                mCurrentContainerHandle = 0;
            }
        });
    }

    /**
     * Requires mPdfPkcs7 to be set, so it only works after a ReadCert step has succeeded. The
     * key's signature is stored as the external digest, then the PKCS7 is encoded with a timestamp
     * client for the configured URL.
     */
    public String getP7Data(byte[] digestbyte, byte[] ukeySignData) {
        mPdfPkcs7.setExternalDigest(ukeySignData);
        QysTSAClient tsc = new QysTSAClient(Constants.TSC_QYS_URL);
        byte ssg[] = mPdfPkcs7.getEncodedPKCS7(digestbyte, tsc);
        // The encoded PKCS7 is copied into a fixed 8192-byte zero-filled buffer, so the Base64
        // output always has the same length: a 3000-byte PKCS7 is followed by 5192 zero bytes and
        // encodes to 10924 characters. A PKCS7 longer than 8192 bytes makes the copy throw.
        byte[] sg = new byte[8192];
        System.arraycopy(ssg, 0, sg, 0, ssg.length);
        return Base64.encodeBase64String(sg);
    }


    /**
     * 获取需要进行签名的二次摘要数据
     */
    private byte[] getAuthenticatedAttributeSet(byte digestbyte[]) {
        // Builds the attribute bytes that are signed instead of the raw document digest.
        return mPdfPkcs7.getAuthenticatedAttributeBytes(digestbyte);
    }

    /***
     *
     * @param data 需要进行hash计算数据
     * @return 计算得到的hash值
     */
    private byte[] getHashData(byte[] data) {
        // Hashes on the device with SHA-256 and returns null if either the init or the digest call
        // fails.
        EsType<Long> devHandle = new EsType<Long>();
        int nRet = mEsDevice.digestInit(ConstantsUtil.SGD_SHA256, null, null, devHandle);
        if (nRet != 0)
            return null;

        // 512 bytes is headroom; the reported length, 32 for SHA-256, trims the copy.
        byte[] hashData = new byte[512];
        EsType<Integer> hashDataLen = new EsType<Integer>();
        nRet = mEsDevice.digest(devHandle.getData(), data, hashData, hashDataLen);
        if (nRet != 0)
            return null;
        return Arrays.copyOf(hashData, hashDataLen.getData());
    }

    /**
     * 读取印章数据
     */
    public void readUkeySeal(final QysReadSealListener listener) {
        if (listener == null) {
            return;
        }
        ASYNC_THREAD_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // A memory cache hit needs both the seal Base64 and the file name, and it returns
                // without touching the device, even when no key is connected.
                UkeyModel ukeyModel = QysCacheManager.loadUkeyMemoryCache(mDeviceSn);
                if (ukeyModel != null && !TextUtils.isEmpty(ukeyModel.getSealBase64()) && !TextUtils.isEmpty(ukeyModel.getSealFileName())) {
                    listener.onReadSuccess(ukeyModel.getSealBase64(), ukeyModel.getSealWidth(), ukeyModel.getSealHeight());
                    return;
                }
                // Files live under the application, so only OpenApp is needed.
                OperatorResult result = operatorUkey(OperatorStep.OpenApp);
                if (!QysErrorCode.UEKY_SUCCESS.equals(result.getErrCode())) {
                    listener.onReadFaild(result.getErrCode(), result.getErrMsg());
                    return;
                }
                /* 遍历文件 */
                List<String> files = new ArrayList<>();
                FileAttribute fileAttribute = new FileAttribute();
                // A successful call that lists no files is treated as a read failure, like an
                // error return.
                int resCode = mEsDevice.enumFiles(mCurrentAppHandle, files);
                if (resCode != 0 || files.size() == 0) {
                    listener.onReadFaild(QysErrorCode.UKEY_ERR_READSEAL, Constants.Msg.READ_SEAL_FAILD);
                    return;
                }
                // Only the first listed file is read as the seal.
                String currentRWFile = files.get(0);// 获取第1个文件内容作为印章内容
                int res = mEsDevice.getFileInfo(mCurrentAppHandle, currentRWFile, fileAttribute);
                if (res != 0) {
                    listener.onReadFaild(QysErrorCode.UKEY_ERR_READSEAL, Constants.Msg.READ_SEAL_FAILD);
                    return;
                }
                // step 2 获取印章文件
                int totalLen = fileAttribute.fileSize;
                // A disk entry is used only if its stored length equals the file size on the key;
                // otherwise it is deleted and the file is read again. A stored 2048 against an
                // on-key 3072 means delete, then read 3072 bytes.
                ukeyModel = QysCacheManager.loadUkeyDiskCache(mContext, mDeviceSn);
                if (ukeyModel != null) {
                    if (totalLen == ukeyModel.getSealFileLen()) {
                        listener.onReadSuccess(ukeyModel.getSealBase64(), ukeyModel.getSealWidth(), ukeyModel.getSealHeight());
                        return;
                    } else {
                        QysCacheManager.deleteUkeyCache(mContext, mDeviceSn);
                    }
                }
                byte[] readDataBuffer = new byte[totalLen];
                EsType<Integer> readDataLen = new EsType<>();
                // Reads the whole file from offset 0 in one call; the returned length trims the
                // buffer.
                int nRet = mEsDevice.readFile(mCurrentAppHandle, currentRWFile, 0, totalLen, readDataBuffer, readDataLen);
                if (nRet == 0) {
                    byte[] bytes = Arrays.copyOf(readDataBuffer, readDataLen.getData());
                    ukeyModel = new UkeyModel();
                    ukeyModel.setSealModel(Base64.encodeBase64String(bytes), currentRWFile);
                    // Success is reported before the bytes are saved to disk, so the listener does
                    // not wait on the cache write.
                    listener.onReadSuccess(ukeyModel.getSealBase64(), ukeyModel.getSealWidth(), ukeyModel.getSealHeight());
                    QysCacheManager.savaUkeyDiskCache(mContext, mDeviceSn, currentRWFile, bytes);
                } else {
                    listener.onReadFaild(QysErrorCode.UKEY_ERR_READSEAL, Constants.Msg.READ_SEAL_FAILD);
                }

            }
        });

    }

    /**
     * 操作Ukey
     *
     * @param step 操作步骤
     */
    private OperatorResult operatorUkey(OperatorStep step) {
        OperatorResult result = new OperatorResult();
        if (!hasUkeyConnected()) {
            return result.setResult(QysErrorCode.UKEY_ERR_DISCONNECTED, Constants.Msg.UKEY_ALREADY_DISCONNECTED);
        }
        // These early returns let repeated calls skip all device work: OpenApp only needs an
        // application handle, while ReadCert needs both handles and the PKCS7 object.
        if ((step == OperatorStep.OpenApp && mCurrentAppHandle != 0) || (step == OperatorStep.ReadCert && mPdfPkcs7 != null && mCurrentAppHandle != 0 && mCurrentContainerHandle != 0)) {
            return result.setResult(QysErrorCode.UEKY_SUCCESS, Constants.Msg.OPEN_APPLICATION_SUCCESS);
        }
        // A ReadCert after a PIN check keeps the application (and any container) already open
        // instead of opening them again over the old handles.
        if (mCurrentAppHandle != 0) {
            return mCurrentContainerHandle != 0 ? readCertInfo(result) : openContainer(result, step);
        }
        /* step 1 : 枚举应用 */
        List<String> apps = new ArrayList<>();
        // An empty application list fails the same way as an error return; only the first
        // application is opened.
        int nRet = mEsDevice.enumApplication(apps);
        if (nRet != 0 || apps.isEmpty()) {
            return result.setResult(QysErrorCode.UKEY_ERR_INIT, Constants.Msg.ENUM_APPLICATION_FAILD);
        }
        mCurrentAppHandle = 0;
        // step 2 : 打开应用
        EsType<Long> aphandle = new EsType<>();
        nRet = mEsDevice.openApplication(apps.get(0), aphandle);
        if (nRet != 0) {
            return result.setResult(QysErrorCode.UKEY_ERR_INIT, Constants.Msg.OPEN_APPLICATION_FAILD);
        }
        mCurrentAppHandle = aphandle.getData();
        // Any step other than OpenApp continues to the container, and ReadCert goes on from there
        // to the certificate.
        if (step != OperatorStep.OpenApp) {
            return openContainer(result, step);
        }
        return result.setResult(QysErrorCode.UEKY_SUCCESS, Constants.Msg.OPEN_APPLICATION_SUCCESS);
    }

    private OperatorResult openContainer(OperatorResult result, OperatorStep step) {
        /* step 1: 枚举容器 */
        List<String> containers = new ArrayList<>();
        // An error return and an empty list are reported with different messages, so a caller can
        // tell a key with no container apart from a failed call.
        int nRet = mEsDevice.enumContainer(mCurrentAppHandle, containers);
        if (nRet != 0) {
            return result.setResult(QysErrorCode.UKEY_ERR_INIT, Constants.Msg.OPEN_CONTAINER_FAILD);
        }
        if (containers.size() == 0) {
            return result.setResult(QysErrorCode.UKEY_ERR_INIT, Constants.Msg.OPEN_CONTAINER_EMPTY);
        }
        // step 2: 使用容器句柄对当前容器第0个容器handle赋值
        EsType<Long> containerHandle = new EsType<>();
        // Only the first container is used, matching the single application opened earlier.
        nRet = mEsDevice.openContainer(mCurrentAppHandle, containers.get(0), containerHandle);
        if (nRet != 0) {
            return result.setResult(QysErrorCode.UKEY_ERR_INIT, Constants.Msg.OPEN_CONTAINER_FAILD);
        }
        mCurrentContainerHandle = containerHandle.getData();
        // The certificate is loaded only when no PKCS7 object exists yet; otherwise an already
        // built one is kept.
        if ((step == OperatorStep.ReadCert) && (null == mPdfPkcs7)) {
            return readCertInfo(result);
        }
        return result.setResult(QysErrorCode.UEKY_SUCCESS, Constants.Msg.OPEN_CONTAINER_SUCCESS);
    }

    private OperatorResult readCertInfo(OperatorResult result) {
        // A certificate cached for this serial is parsed again instead of being exported from the
        // key.
        String certBase64 = mCacheCertMaps.get(mDeviceSn);
        if (!TextUtils.isEmpty(certBase64)) {
            return initCertPkcs(result, Base64.decodeBase64(certBase64));
        }

        /* step 1 : 读取证书 */
        byte[] signCertData = new byte[4096];
        EsType<Integer> signCertLen = new EsType<>();
        // The exported certificate goes into a 4096-byte buffer trimmed to the reported length.
        int nRet = mEsDevice.exportCertificate(mCurrentContainerHandle, true, signCertData, signCertLen);
        if (nRet != 0) {
            return result.setResult(QysErrorCode.UKEY_ERR_EXPORTCERT, Constants.Msg.READ_CERT_ERR);
        }
        return initCertPkcs(result, Arrays.copyOf(signCertData, signCertLen.getData()));
    }

    /**
     * The certificate is cached only after it parses. On a parse failure the result is
     * UKEY_ERR_COMMON and mPdfPkcs7 stays unchanged.
     */
    private OperatorResult initCertPkcs(OperatorResult result, byte[] certBytes) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate signCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
            /* 初始化证书PKCS7 */
            mPdfPkcs7 = new QysPdfPKCS7(construct(signCert));
            mCacheCertMaps.put(mDeviceSn, Base64.encodeBase64String(certBytes));
            return result.setResult(QysErrorCode.UEKY_SUCCESS, Constants.Msg.READ_CERT_SUCCESS);
        } catch (CertificateException e) {
            return result.setResult(QysErrorCode.UKEY_ERR_COMMON, Constants.Msg.READ_CERT_ERR);
        }
    }

    public Certificate[] construct(Certificate chain) throws CertificateException {
        // Both embedded certificates are decoded and parsed again on every call; nothing from the
        // chain is kept between calls.
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate ICert = cf.generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(Constants.Cert.CERT_MIDDLE)));
        Certificate IRootCert = cf.generateCertificate(new ByteArrayInputStream(Base64.decodeBase64(Constants.Cert.CERT_ROOT)));
        final Certificate[] certs = new Certificate[3];
        // The result always has three entries in this order: the key's own certificate, then the
        // one parsed from CERT_MIDDLE, then the one from CERT_ROOT. Either embedded string failing to
        // parse throws CertificateException.
        certs[0] = chain;
        certs[1] = ICert;
        certs[2] = IRootCert;
        return certs;
    }



}
