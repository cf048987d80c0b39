/*
 * Gives the app one shared object for a key: connect, disconnect and isConnected go straight to
 * IEsDeviceAPIJNI with the native handle of EsGMApiImpl's single instance, and every other call is
 * passed unchanged to that instance. Handles written into EsType by openApplication, openContainer
 * and digestInit are the first arguments of later calls, so a caller connects, then opens an
 * application and a container to get the handles the other methods need.
 */
package com.mividex.gmstd;

import android.content.Context;

import com.mividex.sdk.gm.EsType;
import com.mividex.sdk.gm.IEsDeviceAPIJNI;
import com.mividex.sdk.gm.beans.EccPublicKeyBlob;
import com.mividex.sdk.gm.beans.FileAttribute;
import com.mividex.sdk.gm.esdevice.EsGMApiImpl;

import java.util.List;

/**
 * One key, as the app uses it: connect to it by the data it is known by (its serial), then its
 * GM functions, which go to EsGMApiImpl. Results are the key's codes, 0 for success.
 */
public class EsGmDevice {
    /**
     * Made once and shared by every caller; the context given to getInstance is not used.
     */
    private static EsGmDevice instance;
    /**
     * Fetched when the single instance is made, so all its calls go to the same EsGMApiImpl.
     */
    private final EsGMApiImpl api = EsGMApiImpl.getInstance();

    private EsGmDevice() {
    }

    public static synchronized EsGmDevice getInstance(Context context) {
        if (instance == null) {
            instance = new EsGmDevice();
        }
        return instance;
    }

    /**
     * @param connectionType as EsDeviceInfo.connectionType
     * @param data           what the key is known by: its serial
     */
    public int connect(int connectionType, byte[] data) {
        // The native call's code is returned as it is, 0 for success like the other methods.
        return IEsDeviceAPIJNI.connect(api.getJniObjectHandle(), connectionType, data);
    }

    public int disconnect() {
        return IEsDeviceAPIJNI.disconnect(api.getJniObjectHandle());
    }

    public boolean isConnected() {
        return IEsDeviceAPIJNI.isConnected(api.getJniObjectHandle());
    }

    public int closeDevice() {
        return api.closeDevice();
    }

    public int enumApplication(List<String> apps) {
        return api.enumApplication(apps);
    }

    /**
     * On success the handle is in hApplication; its getData value is the long the methods below
     * take as hApplication.
     */
    public int openApplication(String appName, EsType<Long> hApplication) {
        return api.openApplication(appName, hApplication);
    }

    public int verifyPIN(long hApplication, int pinType, String pin, EsType<Integer> outRetryCount) {
        return api.verifyPIN(hApplication, pinType, pin, outRetryCount);
    }

    public int enumFiles(long hApplication, List<String> fileNames) {
        return api.enumFiles(hApplication, fileNames);
    }

    public int getFileInfo(long hApplication, String fileName, FileAttribute fileAttr) {
        return api.getFileInfo(hApplication, fileName, fileAttr);
    }

    public int readFile(long hApplication, String fileName, int offset, int size, byte[] outData,
                        EsType<Integer> outDataLength) {
        return api.readFile(hApplication, fileName, offset, size, outData, outDataLength);
    }

    public int enumContainer(long hApplication, List<String> containers) {
        return api.enumContainer(hApplication, containers);
    }

    /**
     * The handle written into hContainer is what exportCertificate and rsaSignData take.
     */
    public int openContainer(long hApplication, String containerName, EsType<Long> hContainer) {
        return api.openContainer(hApplication, containerName, hContainer);
    }

    /**
     * certLength carries the certificate's length back; signFlag chooses which of the container's
     * certificates is exported.
     */
    public int exportCertificate(long hContainer, boolean signFlag, byte[] cert,
                                 EsType<Integer> certLength) {
        return api.exportCertificate(hContainer, signFlag, cert, certLength);
    }

    public int digestInit(int hashAlgId, EccPublicKeyBlob eccPubKeyBlob, String id,
                          EsType<Long> hHash) {
        // The handle written into hHash is the one digest takes.
        return api.digestInit(hashAlgId, eccPubKeyBlob, id, hHash);
    }

    public int digest(long hHash, byte[] data, byte[] hashValue, EsType<Integer> hashLength) {
        return api.digest(hHash, data, hashValue, hashLength);
    }

    public int rsaSignData(long hContainer, byte[] data, byte[] signature,
                           EsType<Integer> signatureLength) {
        return api.rsaSignData(hContainer, data, signature, signatureLength);
    }
}
