/*
 * Keeps keys in a static map by serial and connections by handles from createJNIObject; connect
 * ties a connection to a switched-on key named by the UTF-8 text of data. Calls on a key run one
 * at a time under the class lock in run, which returns a failed check's code, or FAIL on any
 * GeneralSecurityException. Application, container and hash handles share the connection counter
 * and are looked up by type, so a handle of the wrong kind gives INVALID_HANDLE. Connecting again
 * or disconnecting drops the connection's handles and verified PINs, while keys keep their
 * contents.
 */
package com.mividex.sdk.gm;

import com.mividex.sdk.gm.beans.BlockCipherParam;
import com.mividex.sdk.gm.beans.EccCipherBlob;
import com.mividex.sdk.gm.beans.EccPublicKeyBlob;
import com.mividex.sdk.gm.beans.EccSignatureBlob;
import com.mividex.sdk.gm.beans.EnvelopedKeyBlob;
import com.mividex.sdk.gm.beans.FileAttribute;
import com.mividex.sdk.gm.beans.RSAPublicKeyBlob;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the key vendor's native library and for the signing key ("UKey") behind it, a
 * device that cannot be had here. The real class binds the native library, which talks to the
 * key over Bluetooth. This one keeps its keys in memory and does the key's work for real:
 * <ul>
 * <li>A key is known by its serial. It is within reach once the run calls {@link #switchOn} (as a
 * person switches a key on); only then does connect find it. A new key is blank.</li>
 * <li>A key holds applications (an admin and a user PIN, each with a retry counter that locks the
 * PIN at 0), containers (an RSA key pair made by genRSAKeyPair, certificates stored by
 * importCertificate) and files.</li>
 * <li>It hashes (SHA-256) and signs with PKCS#1 v1.5 the DigestInfo it is given, once the user PIN
 * of the container's application is verified in this connection.</li>
 * </ul>
 * Results are the GM/T 0016 codes; what such a key does not do here (SM2/ECC, symmetric ciphers
 * and MACs, key import, device authentication) answers {@link #NOT_SUPPORTED}.
 */
public final class IEsDeviceAPIJNI {
    public static final int OK = 0;
    public static final int FAIL = 0x0A000001;
    public static final int NOT_SUPPORTED = 0x0A000003;
    public static final int INVALID_HANDLE = 0x0A000005;
    public static final int INVALID_PARAM = 0x0A000006;
    public static final int BUFFER_TOO_SMALL = 0x0A000020;
    public static final int DEVICE_REMOVED = 0x0A000023;
    public static final int PIN_INCORRECT = 0x0A000024;
    public static final int PIN_LOCKED = 0x0A000025;
    public static final int USER_NOT_LOGGED_IN = 0x0A00002D;

    private static final int SGD_SHA256 = 0x00000004;
    private static final int SGD_RSA = 0x00010000;
    private static final int ADMIN_TYPE = 0;
    private static final int USER_TYPE = 1;
    private static final int DEV_INFO_SIZE = 194;

    private static final Map<String, Key> KEYS = new HashMap<>();
    private static final Map<Long, Session> SESSIONS = new HashMap<>();
    private static long nextHandle = 1;

    private IEsDeviceAPIJNI() {
    }

    /** Brings the key with this serial within reach, making a blank key the first time. */
    public static synchronized void switchOn(String serial) {
        KEYS.computeIfAbsent(serial, Key::new).inReach = true;
    }

    public static synchronized long createJNIObject() {
        long handle = nextHandle++;
        SESSIONS.put(handle, new Session());
        return handle;
    }

    /** Drops any earlier connection, then connects to the key whose serial data names. */
    public static int connect(long obj, int connectionType, byte[] data) {
        return run(() -> {
            Session s = session(obj);
            s.reset();
            Key key = data == null ? null : KEYS.get(new String(data, StandardCharsets.UTF_8));
            check(key != null && key.inReach, DEVICE_REMOVED);
            s.key = key;
            return OK;
        });
    }

    public static int disconnect(long obj) {
        return run(() -> {
            session(obj).reset();
            return OK;
        });
    }

    public static synchronized boolean isConnected(long obj) {
        Session s = SESSIONS.get(obj);
        return s != null && s.key != null && s.key.inReach;
    }

    /** Nothing of the key is cached here. */
    public static void clearCache(long obj) {
    }

    /** Closes every handle of the connection and forgets the PINs verified in it. */
    public static int closeDevice(long obj) {
        return run(() -> {
            key(obj);
            Session s = session(obj);
            s.handles.clear();
            s.loggedIn.clear();
            return OK;
        });
    }

    public static int closeHandle(long obj, long handle) {
        return run(() -> {
            key(obj);
            check(session(obj).handles.remove(handle) != null, INVALID_HANDLE);
            return OK;
        });
    }

    public static int getDevInfo(long obj, byte[] buffer, int[] length) {
        return run(() -> {
            Key key = key(obj);
            length[0] = DEV_INFO_SIZE;
            check(buffer.length >= DEV_INFO_SIZE, BUFFER_TOO_SMALL);
            Arrays.fill(buffer, 0, DEV_INFO_SIZE, (byte) 0);
            buffer[0] = 1;
            putText(buffer, 2, 64, "IEsDeviceAPIJNI stand-in");
            putText(buffer, 130, 32, key.serial);
            putText(buffer, 162, 32, key.serial);
            return OK;
        });
    }

    public static int genRandom(long obj, int len, byte[] out) {
        return run(() -> {
            key(obj);
            check(len <= out.length, BUFFER_TOO_SMALL);
            byte[] random = new byte[len];
            new SecureRandom().nextBytes(random);
            System.arraycopy(random, 0, out, 0, len);
            return OK;
        });
    }

    /* ---------------- applications and PINs ---------------- */

    /** adminPinType is taken and not used: both PINs get maxRetryCount tries. */
    public static int createAppication(long obj, String name, String adminPin, int adminPinType,
                                       String userPin, int maxRetryCount, int createFileRights,
                                       long[] app) {
        return run(() -> {
            Key key = key(obj);
            check(maxRetryCount > 0, INVALID_PARAM);
            check(!key.apps.containsKey(name), FAIL);
            App a = new App(new Pin(adminPin, maxRetryCount), new Pin(userPin, maxRetryCount));
            key.apps.put(name, a);
            app[0] = session(obj).open(a);
            return OK;
        });
    }

    public static int openAppllication(long obj, String name, long[] app) {
        return run(() -> {
            App a = key(obj).apps.get(name);
            check(a != null, FAIL);
            app[0] = session(obj).open(a);
            return OK;
        });
    }

    public static int enumApplciation(long obj, byte[] names, int[] length) {
        return run(() -> putNames(key(obj).apps.keySet(), names, length));
    }

    public static int deleteAppiclation(long obj, String name) {
        return run(() -> {
            check(key(obj).apps.remove(name) != null, FAIL);
            return OK;
        });
    }

    public static int closeApplication(long obj, long hApp) {
        return closeTyped(obj, hApp, App.class);
    }

    public static int verifyPIN(long obj, long hApp, int pinType, String pin, int[] retryCount) {
        return run(() -> {
            App a = handle(obj, hApp, App.class);
            return verify(session(obj), a.pin(pinType), pin, retryCount);
        });
    }

    public static int changePIN(long obj, long hApp, int pinType, String oldPin, String newPin,
                                int[] retryCount) {
        return run(() -> {
            Pin p = handle(obj, hApp, App.class).pin(pinType);
            int result = verify(session(obj), p, oldPin, retryCount);
            if (result == OK) {
                p.value = newPin;
            }
            return result;
        });
    }

    /** With the admin PIN, sets a new user PIN and gives it all its tries back. */
    public static int unlockPIN(long obj, long hApp, String adminPin, String newUserPin,
                                int[] retryCount) {
        return run(() -> {
            App a = handle(obj, hApp, App.class);
            int result = verify(session(obj), a.admin, adminPin, retryCount);
            if (result == OK) {
                a.user.value = newUserPin;
                a.user.remain = a.user.max;
            }
            return result;
        });
    }

    public static int getRemainRetryCount(long obj, long hApp, int pinType, int[] maxCount,
                                          int[] remainCount, boolean[] locked) {
        return run(() -> {
            Pin p = handle(obj, hApp, App.class).pin(pinType);
            maxCount[0] = p.max;
            remainCount[0] = p.remain;
            locked[0] = p.remain == 0;
            return OK;
        });
    }

    public static int clearSecureState(long obj, long hApp) {
        return run(() -> {
            App a = handle(obj, hApp, App.class);
            session(obj).loggedIn.removeAll(Arrays.asList(a.admin, a.user));
            return OK;
        });
    }

    /* ---------------- containers, key pairs, certificates, signing ---------------- */

    public static int createContainer(long obj, long hApp, String name, long[] container) {
        return run(() -> {
            App a = handle(obj, hApp, App.class);
            check(!a.containers.containsKey(name), FAIL);
            Container c = new Container();
            a.containers.put(name, c);
            container[0] = session(obj).open(new OpenContainer(a, c));
            return OK;
        });
    }

    public static int openContainer(long obj, long hApp, String name, long[] container) {
        return run(() -> {
            App a = handle(obj, hApp, App.class);
            Container c = a.containers.get(name);
            check(c != null, FAIL);
            container[0] = session(obj).open(new OpenContainer(a, c));
            return OK;
        });
    }

    public static int enumContainer(long obj, long hApp, byte[] names, int[] length) {
        return run(() -> putNames(handle(obj, hApp, App.class).containers.keySet(), names, length));
    }

    public static int deleteContainer(long obj, long hApp, String name) {
        return run(() -> {
            check(handle(obj, hApp, App.class).containers.remove(name) != null, FAIL);
            return OK;
        });
    }

    public static int closeContainer(long obj, long hContainer) {
        return closeTyped(obj, hContainer, OpenContainer.class);
    }

    /** 0: no key pair yet, 1: RSA. */
    public static int getContainerType(long obj, long hContainer, int[] type) {
        return run(() -> {
            type[0] = handle(obj, hContainer, OpenContainer.class).container.keyPair == null ? 0 : 1;
            return OK;
        });
    }

    /** Makes the container's signing key pair (1024 or 2048 bits) and hands out its public key. */
    public static int genRSAKeyPair(long obj, long hContainer, int bits, RSAPublicKeyBlob blob) {
        return run(() -> {
            Container c = handle(obj, hContainer, OpenContainer.class).container;
            check(bits == 1024 || bits == 2048, INVALID_PARAM);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits);
            c.keyPair = generator.generateKeyPair();
            putPublicKey(c.keyPair, blob);
            return OK;
        });
    }

    /** signFlag true: the signing key, the only key pair a container holds here. */
    public static int exportRSAPublicKey(long obj, long hContainer, boolean signFlag,
                                         RSAPublicKeyBlob blob) {
        return run(() -> {
            Container c = handle(obj, hContainer, OpenContainer.class).container;
            check(signFlag && c.keyPair != null, FAIL);
            putPublicKey(c.keyPair, blob);
            return OK;
        });
    }

    /** signFlag true: the signing certificate, false: the encryption certificate. */
    public static int importCertificate(long obj, long hContainer, boolean signFlag, byte[] cert,
                                        int length) {
        return run(() -> {
            Container c = handle(obj, hContainer, OpenContainer.class).container;
            byte[] copy = Arrays.copyOf(cert, length);
            if (signFlag) {
                c.signCert = copy;
            } else {
                c.encCert = copy;
            }
            return OK;
        });
    }

    public static int exportCertificate(long obj, long hContainer, boolean signFlag, byte[] out,
                                        int[] length) {
        return run(() -> {
            Container c = handle(obj, hContainer, OpenContainer.class).container;
            byte[] cert = signFlag ? c.signCert : c.encCert;
            check(cert != null, FAIL);
            return copyOut(cert, out, length);
        });
    }

    /**
     * Signs data, a DigestInfo, with PKCS#1 v1.5 under the container's key, once the user PIN of
     * its application is verified in this connection.
     */
    public static int rsaSignData(long obj, long hContainer, byte[] data, int dataLength,
                                  byte[] out, int[] length) {
        return run(() -> {
            OpenContainer oc = handle(obj, hContainer, OpenContainer.class);
            check(oc.container.keyPair != null, FAIL);
            check(session(obj).loggedIn.contains(oc.app.user), USER_NOT_LOGGED_IN);
            int modulusBytes = (((RSAPublicKey) oc.container.keyPair.getPublic()).getModulus()
                    .bitLength() + 7) / 8;
            check(dataLength <= modulusBytes - 11, INVALID_PARAM);
            Signature signer = Signature.getInstance("NONEwithRSA");
            signer.initSign(oc.container.keyPair.getPrivate());
            signer.update(data, 0, dataLength);
            return copyOut(signer.sign(), out, length);
        });
    }

    /* ---------------- files ---------------- */

    public static int createFile(long obj, long hApp, String name, int size, int readRights,
                                 int writeRights) {
        return run(() -> {
            App a = handle(obj, hApp, App.class);
            check(size >= 0, INVALID_PARAM);
            check(!a.files.containsKey(name), FAIL);
            a.files.put(name, new KeyFile(size, readRights, writeRights));
            return OK;
        });
    }

    public static int enumFiles(long obj, long hApp, byte[] names, int[] length) {
        return run(() -> putNames(handle(obj, hApp, App.class).files.keySet(), names, length));
    }

    public static int getFileInfo(long obj, long hApp, String name, FileAttribute attr) {
        return run(() -> {
            KeyFile f = file(obj, hApp, name);
            attr.fileName = name;
            attr.fileSize = f.data.length;
            attr.readRights = f.readRights;
            attr.writeRights = f.writeRights;
            return OK;
        });
    }

    /** Reads size bytes from offset, within the size the file was created with. */
    public static int readFile(long obj, long hApp, String name, int offset, int size, byte[] out,
                               int[] length) {
        return run(() -> {
            byte[] data = file(obj, hApp, name).data;
            check(offset >= 0 && size >= 0 && offset + size <= data.length, INVALID_PARAM);
            return copyOut(Arrays.copyOfRange(data, offset, offset + size), out, length);
        });
    }

    /** Writes within the size the file was created with. */
    public static int writeFile(long obj, long hApp, String name, int offset, byte[] data,
                                int length) {
        return run(() -> {
            byte[] content = file(obj, hApp, name).data;
            check(offset >= 0 && offset + length <= content.length, INVALID_PARAM);
            System.arraycopy(data, 0, content, offset, length);
            return OK;
        });
    }

    public static int deleteFile(long obj, long hApp, String name) {
        return run(() -> {
            check(handle(obj, hApp, App.class).files.remove(name) != null, FAIL);
            return OK;
        });
    }

    /* ---------------- hashing (SHA-256) ---------------- */

    public static int digestInit(long obj, int algId, EccPublicKeyBlob eccPubKey, byte[] id,
                                 int idLength, long[] hash) {
        return run(() -> {
            key(obj);
            check(algId == SGD_SHA256, NOT_SUPPORTED);
            hash[0] = session(obj).open(MessageDigest.getInstance("SHA-256"));
            return OK;
        });
    }

    public static int digestUpdate(long obj, long hHash, byte[] data, int length) {
        return run(() -> {
            handle(obj, hHash, MessageDigest.class).update(data, 0, length);
            return OK;
        });
    }

    public static int digestFinal(long obj, long hHash, byte[] out, int[] length) {
        return digest(obj, hHash, new byte[0], 0, out, length);
    }

    /** Hashes data after what digestUpdate gave, and starts the hash afresh. */
    public static int digest(long obj, long hHash, byte[] data, int dataLength, byte[] out,
                             int[] length) {
        return run(() -> {
            MessageDigest md = handle(obj, hHash, MessageDigest.class);
            length[0] = md.getDigestLength();
            check(out.length >= length[0], BUFFER_TOO_SMALL);
            md.update(data, 0, dataLength);
            return copyOut(md.digest(), out, length);
        });
    }

    /* ---------------- what this key does not do ---------------- */

    public static int changeDevAuthKey(long obj, byte[] oldKey, int oldLength, byte[] newKey,
                                       int newLength) {
        return NOT_SUPPORTED;
    }

    public static int devAuth(long obj, byte[] secret, int length) {
        return NOT_SUPPORTED;
    }

    public static int initDevice(long obj, String adminKey, String authKey) {
        return NOT_SUPPORTED;
    }

    public static int encryptInit(long obj, long hKey, BlockCipherParam param) {
        return NOT_SUPPORTED;
    }

    public static int encrypt(long obj, long hKey, byte[] in, int inLength, byte[] out,
                              int[] length) {
        return NOT_SUPPORTED;
    }

    public static int encryptUpdate(long obj, long hKey, byte[] in, int inLength, byte[] out,
                                    int[] length) {
        return NOT_SUPPORTED;
    }

    public static int encryptFinal(long obj, long hKey, byte[] out, int[] length) {
        return NOT_SUPPORTED;
    }

    public static int decryptInit(long obj, long hKey, BlockCipherParam param) {
        return NOT_SUPPORTED;
    }

    public static int decrypt(long obj, long hKey, byte[] in, int inLength, byte[] out,
                              int[] length) {
        return NOT_SUPPORTED;
    }

    public static int decryptUpdate(long obj, long hKey, byte[] in, int inLength, byte[] out,
                                    int[] length) {
        return NOT_SUPPORTED;
    }

    public static int decryptFinal(long obj, long hKey, byte[] out, int[] length) {
        return NOT_SUPPORTED;
    }

    public static int macInit(long obj, long hKey, byte[] param, long[] hMac) {
        return NOT_SUPPORTED;
    }

    public static int mac(long obj, long hMac, byte[] in, int inLength, byte[] out, int[] length) {
        return NOT_SUPPORTED;
    }

    public static int macUpdate(long obj, long hMac, byte[] in, int inLength) {
        return NOT_SUPPORTED;
    }

    public static int macFinal(long obj, long hMac, byte[] out, int[] length) {
        return NOT_SUPPORTED;
    }

    public static int setSymmKey(long obj, long hDev, byte[] key, int algId, long[] hKey) {
        return NOT_SUPPORTED;
    }

    public static int importSessionKey(long obj, long hContainer, int algId, byte[] key,
                                       int length, long[] hKey) {
        return NOT_SUPPORTED;
    }

    public static int rsaExportSessionKey(long obj, long hContainer, int algId,
                                          RSAPublicKeyBlob pubKey, byte[] out, long[] length,
                                          long[] hKey) {
        return NOT_SUPPORTED;
    }

    public static int importRSAKeyPair(long obj, long hContainer, int bits, byte[] wrappedKey,
                                       int wrappedLength, byte[] encryptedKey,
                                       int encryptedLength) {
        return NOT_SUPPORTED;
    }

    public static int rsaPriKeyOperation(long obj, long hKey, byte[] in, int inLength,
                                         byte[] out, int[] length) {
        return NOT_SUPPORTED;
    }

    public static int rsaPriKeyOperationEx(long obj, long hKey, boolean flag, byte[] in,
                                           int inLength, byte[] out, int[] length) {
        return NOT_SUPPORTED;
    }

    public static int rsaVerify(long obj, RSAPublicKeyBlob pubKey, byte[] data, int dataLength,
                                byte[] signature, int signatureLength) {
        return NOT_SUPPORTED;
    }

    public static int extRSAPubKeyOperation(long obj, RSAPublicKeyBlob pubKey, byte[] in,
                                            int inLength, byte[] out, int[] length) {
        return NOT_SUPPORTED;
    }

    public static int genECCKeyPair(long obj, long hContainer, EccPublicKeyBlob pubKey) {
        return NOT_SUPPORTED;
    }

    public static int exportECCPublicKey(long obj, long hContainer, boolean signFlag,
                                         EccPublicKeyBlob pubKey) {
        return NOT_SUPPORTED;
    }

    public static int importECCKeyPair(long obj, long hContainer, EnvelopedKeyBlob blob) {
        return NOT_SUPPORTED;
    }

    public static int eccSignData(long obj, long hContainer, byte[] data, int length,
                                  EccSignatureBlob signature) {
        return NOT_SUPPORTED;
    }

    public static int eccVerify(long obj, EccPublicKeyBlob pubKey, byte[] data, int length,
                                EccSignatureBlob signature) {
        return NOT_SUPPORTED;
    }

    public static int extECCEncrypt(long obj, EccPublicKeyBlob pubKey, byte[] in, int length,
                                    EccCipherBlob out) {
        return NOT_SUPPORTED;
    }

    public static int eccPriKeyOperation(long obj, long hKey, EccCipherBlob in, byte[] out,
                                         int[] length) {
        return NOT_SUPPORTED;
    }

    public static int eccExportSessionKey(long obj, long hContainer, int algId,
                                          EccPublicKeyBlob pubKey, EccCipherBlob out,
                                          long[] hKey) {
        return NOT_SUPPORTED;
    }

    public static int generateAgreemntDataWithECC(long obj, long hContainer, int algId,
                                                  byte[] id, int idLength,
                                                  EccPublicKeyBlob tmpPubKey, long[] hAgreement) {
        return NOT_SUPPORTED;
    }

    public static int generateAgreementDataAndKeyWithECC(
            long obj, long hContainer, int algId, EccPublicKeyBlob sponsorPubKey,
            EccPublicKeyBlob sponsorTmpPubKey, byte[] id, int idLength, byte[] respId,
            int respIdLength, EccPublicKeyBlob tmpPubKey, long[] hKey) {
        return NOT_SUPPORTED;
    }

    public static int generateKeyWithECC(long obj, long hAgreement, EccPublicKeyBlob pubKey,
                                         EccPublicKeyBlob tmpPubKey, byte[] id, int idLength,
                                         long[] hKey) {
        return NOT_SUPPORTED;
    }

    /* ---------------- the key's insides ---------------- */

    private interface Operation {
        int run() throws Failure, GeneralSecurityException;
    }

    private static final class Failure extends Exception {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }

    /** Runs one call on the key, one at a time, and turns a failure into its code. */
    private static synchronized int run(Operation operation) {
        try {
            return operation.run();
        } catch (Failure f) {
            return f.code;
        } catch (GeneralSecurityException e) {
            return FAIL;
        }
    }

    private static void check(boolean condition, int code) throws Failure {
        if (!condition) {
            throw new Failure(code);
        }
    }

    private static Session session(long obj) throws Failure {
        Session s = SESSIONS.get(obj);
        check(s != null, INVALID_HANDLE);
        return s;
    }

    private static Key key(long obj) throws Failure {
        Session s = session(obj);
        check(s.key != null && s.key.inReach, DEVICE_REMOVED);
        return s.key;
    }

    private static <T> T handle(long obj, long handle, Class<T> type) throws Failure {
        key(obj);
        Object o = session(obj).handles.get(handle);
        check(type.isInstance(o), INVALID_HANDLE);
        return type.cast(o);
    }

    private static int closeTyped(long obj, long handle, Class<?> type) {
        return run(() -> {
            handle(obj, handle, type);
            session(obj).handles.remove(handle);
            return OK;
        });
    }

    private static KeyFile file(long obj, long hApp, String name) throws Failure {
        KeyFile f = handle(obj, hApp, App.class).files.get(name);
        check(f != null, FAIL);
        return f;
    }

    /** A wrong PIN costs a try; the try that leaves none locks the PIN. */
    private static int verify(Session s, Pin pin, String value, int[] retryCount) {
        if (pin.remain == 0) {
            retryCount[0] = 0;
            return PIN_LOCKED;
        }
        if (!pin.value.equals(value)) {
            s.loggedIn.remove(pin);
            retryCount[0] = --pin.remain;
            return pin.remain == 0 ? PIN_LOCKED : PIN_INCORRECT;
        }
        pin.remain = pin.max;
        retryCount[0] = pin.remain;
        s.loggedIn.add(pin);
        return OK;
    }

    /** Copies data to out, when it fits; length says how long data is. */
    private static int copyOut(byte[] data, byte[] out, int[] length) {
        length[0] = data.length;
        if (out.length < data.length) {
            return BUFFER_TOO_SMALL;
        }
        System.arraycopy(data, 0, out, 0, data.length);
        return OK;
    }

    /** Names, each ended by a zero byte, and one more zero at the end. */
    private static int putNames(Collection<String> names, byte[] out, int[] length) {
        StringBuilder joined = new StringBuilder();
        for (String name : names) {
            joined.append(name).append('\0');
        }
        return copyOut(joined.append('\0').toString().getBytes(StandardCharsets.UTF_8), out,
                length);
    }

    private static void putText(byte[] out, int offset, int size, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, out, offset, Math.min(bytes.length, size));
    }

    private static void putPublicKey(KeyPair keyPair, RSAPublicKeyBlob blob) {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        blob.algID = SGD_RSA;
        blob.bitLen = key.getModulus().bitLength();
        blob.modulus = unsigned(key.getModulus(), (blob.bitLen + 7) / 8);
        blob.publicExponent = unsigned(key.getPublicExponent(), 4);
    }

    private static byte[] unsigned(BigInteger value, int size) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[size];
        int n = Math.min(bytes.length, size);
        System.arraycopy(bytes, bytes.length - n, out, size - n, n);
        return out;
    }

    private static final class Key {
        final String serial;
        boolean inReach;
        final Map<String, App> apps = new LinkedHashMap<>();

        Key(String serial) {
            this.serial = serial;
        }
    }

    private static final class Pin {
        String value;
        final int max;
        int remain;

        Pin(String value, int max) {
            this.value = value;
            this.max = max;
            this.remain = max;
        }
    }

    private static final class App {
        final Pin admin;
        final Pin user;
        final Map<String, Container> containers = new LinkedHashMap<>();
        final Map<String, KeyFile> files = new LinkedHashMap<>();

        App(Pin admin, Pin user) {
            this.admin = admin;
            this.user = user;
        }

        Pin pin(int pinType) throws Failure {
            check(pinType == ADMIN_TYPE || pinType == USER_TYPE, INVALID_PARAM);
            return pinType == ADMIN_TYPE ? admin : user;
        }
    }

    private static final class Container {
        KeyPair keyPair;
        byte[] signCert;
        byte[] encCert;
    }

    private static final class OpenContainer {
        final App app;
        final Container container;

        OpenContainer(App app, Container container) {
            this.app = app;
            this.container = container;
        }
    }

    private static final class KeyFile {
        final byte[] data;
        final int readRights;
        final int writeRights;

        KeyFile(int size, int readRights, int writeRights) {
            this.data = new byte[size];
            this.readRights = readRights;
            this.writeRights = writeRights;
        }
    }

    /** One connection: the key, the handles opened on it and the PINs verified in it. */
    private static final class Session {
        Key key;
        final Map<Long, Object> handles = new HashMap<>();
        final Set<Pin> loggedIn = new HashSet<>();

        void reset() {
            key = null;
            handles.clear();
            loggedIn.clear();
        }

        long open(Object o) {
            long handle = nextHandle++;
            handles.put(handle, o);
            return handle;
        }
    }
}
