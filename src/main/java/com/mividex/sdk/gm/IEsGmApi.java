/*
 * Declares the key operations of GM/T 0016 in Java form: device, application, PIN, file,
 * container, asymmetric key, session key, hash, MAC and cipher calls. Handles of applications,
 * containers, keys, hashes and MACs travel as long values. Since the return value carries the
 * result code, every value a call hands back, such as a handle, a length or a retry count, is
 * written into an EsType argument, a list or an array or blob passed in.
 */
package com.mividex.sdk.gm;

import com.mividex.sdk.gm.beans.BlockCipherParam;
import com.mividex.sdk.gm.beans.DevInfo;
import com.mividex.sdk.gm.beans.EccCipherBlob;
import com.mividex.sdk.gm.beans.EccPublicKeyBlob;
import com.mividex.sdk.gm.beans.EccSignatureBlob;
import com.mividex.sdk.gm.beans.EnvelopedKeyBlob;
import com.mividex.sdk.gm.beans.FileAttribute;
import com.mividex.sdk.gm.beans.RSAPublicKeyBlob;

import java.util.List;

/**
 * The key's GM (GM/T 0016) functions. Each returns the key's result code, 0 for success.
 */
public interface IEsGmApi {
    int changeDevAuthKey(byte[] oldAuthKey, byte[] newAuthKey);

    /**
     * outRetryCount gets the tries left, as in verifyPIN and unblockPIN, so a caller can show how
     * many remain after a wrong PIN.
     */
    int changePIN(long hApplication, int pinType, String oldPin, String newPin,
            EsType<Integer> outRetryCount);

    int clearSecureState(long hApplication);

    int closeApplication(long hApplication);

    int closeContainer(long hContainer);

    int closeDevice();

    int closeHandle(long hHandle);

    /**
     * On success the new application's handle is written into phApplication, as openApplication
     * does for an existing one.
     */
    int createApplication(String psAppName, String psAdminPin, int adminPinType, String psUserPin,
            int dwMaxRetryCount, int dwCreateFileRights, EsType<Long> phApplication);

    /**
     * Like createApplication, one level down: the new container's handle comes back in
     * phContainer.
     */
    int createContainer(long hApplication, String psContainerName, EsType<Long> phContainer);

    int createFile(long hApplication, String psFileName, int dwFileSize, int dwReadRights,
            int dwWriteRights);

    /**
     * decrypt handles a whole buffer in one call after decryptInit; decryptUpdate and decryptFinal
     * split the same work over several calls, each writing the count of bytes it produced into
     * pdwDataLength.
     */
    int decrypt(long hKey, byte[] encryptedData, byte[] pbDest, EsType<Integer> pdwDataLength);

    int decryptFinal(long hKey, byte[] pbData, EsType<Integer> pdwDataLength);

    int decryptInit(long hKey, BlockCipherParam blockCipherParam);

    int decryptUpdate(long hKey, byte[] pbEncryptedData, byte[] pbData,
            EsType<Integer> pdwDataLength);

    int deleteApplication(String psAppName);

    int deleteContainer(long hApplication, String psContainerName);

    int deleteFile(long hApplication, String psFileName);

    int devAuth(String secret);

    /**
     * The same pattern as decrypt: digestInit gives hHash, then either one digest call or
     * digestUpdate calls closed by digestFinal.
     */
    int digest(long hHash, byte[] pbData, byte[] pbHashValue, EsType<Integer> pdwHashLength);

    int digestFinal(long hHash, byte[] pbHashValue, EsType<Integer> pdwHashLength);

    int digestInit(int eHASHAlgorithmID, EccPublicKeyBlob pEccPubKeyBlob, String szID,
            EsType<Long> phHash);

    int digestUpdate(long hHash, byte[] pbData);

    int eccExportSessionKey(long hKey, int algId, EccPublicKeyBlob pEccPubKeyBlob,
            EccCipherBlob pEccCipherBlob, EsType<Long> phKey);

    int eccPriKeyOperation(long hAsymmKey, EccCipherBlob pEccCipherBlob, byte[] pbPlain,
            EsType<Integer> pdwPlainBufferLength);

    int eccSignData(long hHash, byte[] pbData, EccSignatureBlob pSignatureBlob);

    int eccVerify(EccPublicKeyBlob pEccPubKeyBlob, byte[] pbData, EccSignatureBlob pSignatureBlob);

    /**
     * encrypt, encryptUpdate and encryptFinal follow encryptInit in the same way as the decrypt
     * calls.
     */
    int encrypt(long hKey, byte[] pbData, byte[] pbEncryptedData,
            EsType<Integer> pdwEncryptedDataLength);

    int encryptFinal(long hKey, byte[] pbData, EsType<Integer> pdwDataLength);

    int encryptInit(long hKey, BlockCipherParam blockCipherParam);

    int encryptUpdate(long hKey, byte[] pbData, byte[] pbEncrypted,
            EsType<Integer> pdwEncryptedLen);

    /**
     * Names come back in the list passed in; enumContainer and enumFiles list those inside
     * hApplication.
     */
    int enumApplication(List<String> apps);

    int enumContainer(long hApplication, List<String> containers);

    int enumFiles(long hApplication, List<String> fileNames);

    int exportCertificate(long hContainer, boolean bSignFlag, byte[] pbCert,
            EsType<Integer> pdwCertBufferLength);

    int exportECCPublicKey(long hContainer, boolean flag, EccPublicKeyBlob pPB);

    int exportRSAPublicKey(long hContainer, boolean flag, RSAPublicKeyBlob pPB);

    int extECCEncrypt(EccPublicKeyBlob pPB, byte[] in, EccCipherBlob out);

    int extRSAPubKeyOperation(RSAPublicKeyBlob pPB, byte[] in, byte[] pbOut,
            EsType<Integer> pdwOutLen);

    int genECCKeyPair(long hContainer, EccPublicKeyBlob pPB);

    int genRSAKeyPair(long hContainer, int iKeyBits, RSAPublicKeyBlob pPB);

    int genRandom(int len, byte[] out);

    /**
     * The responder's single step of ECC key agreement, taking the sponsor's two public keys and
     * both IDs; like the two calls below it writes the agreed key's handle into phAgreementKey.
     */
    int generateAgreementDataAndKeyWithECC(long hContainer, int ulAlgId,
            EccPublicKeyBlob pSponsorECCPublicKeyBlob, EccPublicKeyBlob pSponsorTmpECCPublicKeyBlob,
            byte[] pbID, byte[] pbRespID, EccPublicKeyBlob pTmpECCPublicKeyBlob,
            EsType<Long> phAgreementKey);

    /**
     * The sponsor's first step: its temporary public key goes out in pTmpECCPublicKeyBlob for the
     * responder.
     */
    int generateAgreementDataWithECC(long hContainer, int ulAlgId, byte[] pbID,
            EccPublicKeyBlob pTmpECCPublicKeyBlob, EsType<Long> phAgreementKey);

    /**
     * The sponsor's second step, with the responder's public and temporary keys.
     */
    int generateKeyWithECC(long hContainer, EccPublicKeyBlob pEccPublicKeyBlob,
            EccPublicKeyBlob pTmpECCPublicKeyBlob, byte[] pbID, EsType<Long> phAgreementKey);

    int getContainerType(long hContainer, EsType<Integer> pulContainerType);

    int getDevInfo(DevInfo pDevInfo);

    int getFileInfo(long hApplication, String psFileName, FileAttribute pFileAttr);

    /**
     * Three answers at once: the PIN's maximum and remaining tries and whether it is locked.
     */
    int getRemainRetryCount(long hApplication, int pinType, EsType<Integer> pulMaxRetryCount,
            EsType<Integer> pulRemainRetryCount, EsType<Boolean> bIsLocked);

    int importCertificate(long hContainer, boolean flag, byte[] inData);

    int importECCKeyPair(long hContainer, EnvelopedKeyBlob pkbEnvelopedKeyBlob);

    int importRSAKeyPair(long hContainer, int dwKeyBits, byte[] coLong, byte[] coLongLen);

    int importSessionKey(long hContainer, int ulAlgId, byte[] SessionKey, EsType<Long> phKey);

    int initDevice(String adminKey, String authKey);

    int mac(long hMac, byte[] pbData, byte[] pbMacData, EsType<Integer> pdwMacDataLength);

    int macFinal(long hMAC, byte[] pbMacData, EsType<Integer> pdwMacDataLength);

    /**
     * The handle written into phMac is what mac, macUpdate and macFinal take, in the same one-call
     * or update-and-final pattern as digest.
     */
    int macInit(long hKey, BlockCipherParam BlockCipherParam, EsType<Long> phMac);

    int macUpdate(long hMac, byte[] pbData);

    int openApplication(String psAppName, EsType<Long> hApplication);

    int openContainer(long hApplication, String psContainerName, EsType<Long> hContainer);

    int readFile(long hApplication, String psFileName, int dwOffset, int readFileSize,
            byte[] pbOutData, EsType<Integer> pdwOutDataLength);

    /**
     * The encrypted key's length comes back as EsType<Long> here, not EsType<Integer> as the other
     * lengths.
     */
    int rsaExportSessionKey(long hContainer, int algId, RSAPublicKeyBlob pRsaPubKeyBlob,
            byte[] pbEncryptedKey, EsType<Long> pdwEncryptedKeyLen, EsType<Long> phKey);

    /**
     * The two rsaPriKeyOperation overloads differ by the boolean flag and by the order of their
     * two arrays.
     */
    int rsaPriKeyOperation(long hAsymmKey, boolean flag, byte[] pbData, byte[] pbDecrypted,
            EsType<Integer> pdwDecryptedBufferLen);

    int rsaPriKeyOperation(long hAsymmKey, byte[] pbDecrypted, byte[] pbData,
            EsType<Integer> pdwEncryptedBufferLen);

    int rsaSignData(long hHash, byte[] pbData, byte[] pbSignData,
            EsType<Integer> pdwSignDataLength);

    int rsaVerify(RSAPublicKeyBlob pRsaPubKeyBlob, byte[] pbData, byte[] pbSignData);

    /**
     * The key handle written into phKey can be passed as hKey to encryptInit, decryptInit and
     * macInit.
     */
    int setSymmKey(long hDev, byte[] pbKey, int ulAlgID, EsType<Long> phKey);

    int unblockPIN(long hApplication, String psAdminPin, String psNewPin,
            EsType<Integer> outRetryCount);

    int verifyPIN(long iHandle, int pinType, String psPIN, EsType<Integer> outRetryCount);

    /**
     * Writes pbData at dwOffset inside a file made by createFile, whose dwFileSize fixes its
     * length.
     */
    int writeFile(long hApplication, String psName, int dwOffset, byte[] pbData);
}
