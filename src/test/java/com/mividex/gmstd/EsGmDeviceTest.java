/*
 * Drives the key through EsGmDevice against keys set up by KeyIssuer: provisioning, reconnecting,
 * reading the seal file, hashing on the key, and RSA signing that works only after the user PIN.
 * Further tests cover a partial read from an offset, the retry counter of a wrong PIN down to
 * lock, and connecting to a serial with no key. The device is one instance from getInstance, and
 * each test uses its own serial.
 */
package com.mividex.gmstd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mividex.sdk.gm.ConstantsUtil;
import com.mividex.sdk.gm.EsType;
import com.mividex.sdk.gm.IEsDeviceAPIJNI;
import com.mividex.sdk.gm.beans.FileAttribute;
import com.mividex.sdk.gm.esdevice.EsGMApiImpl;
import com.mividex.security.EsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The key as QysUkeyManager uses it, through EsGmDevice and EsGMApiImpl, on a key provisioned
 * in the stand-in as its issuer would.
 */
@RunWith(RobolectricTestRunner.class)
public class EsGmDeviceTest {
    private static final String USER_PIN = KeyIssuer.USER_PIN;
    private static final String SEAL_FILE = KeyIssuer.SEAL_FILE;
    private final EsGmDevice device = EsGmDevice.getInstance(RuntimeEnvironment.getApplication());

    /**
     * Opens the first application found; every call must return status 0.
     */
    private long openFirstApplication() {
        List<String> apps = new ArrayList<>();
        assertEquals(0, device.enumApplication(apps));
        EsType<Long> app = new EsType<>();
        assertEquals(0, device.openApplication(apps.get(0), app));
        return app.getData();
    }

    /**
     * Opens the first container of app; every call must return status 0.
     */
    private long openFirstContainer(long app) {
        List<String> containers = new ArrayList<>();
        assertEquals(0, device.enumContainer(app, containers));
        EsType<Long> container = new EsType<>();
        assertEquals(0, device.openContainer(app, containers.get(0), container));
        return container.getData();
    }

    @Test
    public void provisionedKeyGivesItsSealAndSignsWithItsCertifiedKeyAfterThePin() throws Exception {
        byte[] seal = "a seal picture".getBytes(StandardCharsets.UTF_8);
        // Returns the certificate issued into the key's container.
        X509Certificate issued = KeyIssuer.provision(device, "1223000", seal);

        // Closes and reconnects, so the checks below run on a new connection to the provisioned
        // key.
        device.closeDevice();
        assertEquals(0, device.connect(2, "1223000".getBytes()));
        assertTrue(device.isConnected());
        long app = openFirstApplication();

        List<String> files = new ArrayList<>();
        assertEquals(0, device.enumFiles(app, files));
        // The application holds only the seal file.
        assertEquals(Collections.singletonList(SEAL_FILE), files);
        FileAttribute attr = new FileAttribute();
        assertEquals(0, device.getFileInfo(app, SEAL_FILE, attr));
        // Sized from the file info so one read takes the whole file; read gives the bytes actually
        // read.
        byte[] buffer = new byte[attr.fileSize];
        EsType<Integer> read = new EsType<>();
        assertEquals(0, device.readFile(app, SEAL_FILE, 0, attr.fileSize, buffer, read));
        assertArrayEquals(seal, Arrays.copyOf(buffer, read.getData()));

        byte[] document = "signed attributes".getBytes(StandardCharsets.UTF_8);
        EsType<Long> hash = new EsType<>();
        // Algorithm 4 yields SHA-256, as the comparison with MessageDigest below checks.
        assertEquals(0, device.digestInit(4, null, null, hash));
        // Oversized on purpose; hashLength gives the real digest length.
        byte[] hashValue = new byte[512];
        EsType<Integer> hashLength = new EsType<>();
        assertEquals(0, device.digest(hash.getData(), document, hashValue, hashLength));
        byte[] digest = Arrays.copyOf(hashValue, hashLength.getData());
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(document), digest);
        // The digest wrapped with its hash OID is what the key signs, so the result verifies as
        // SHA256withRSA below.
        byte[] digestInfo = EsUtils.addHashOid(ConstantsUtil.gmHashId2EsHashId(4), digest);

        byte[] signature = new byte[4096];
        EsType<Integer> signatureLength = new EsType<>();
        // Signing before the PIN is refused with USER_NOT_LOGGED_IN.
        assertEquals(IEsDeviceAPIJNI.USER_NOT_LOGGED_IN, device.rsaSignData(
                openFirstContainer(app), digestInfo, signature, signatureLength));

        EsType<Integer> retries = new EsType<>();
        assertEquals(0, device.verifyPIN(app, 1, USER_PIN, retries));
        // Signing opens the application and container again.
        long container = openFirstContainer(openFirstApplication());
        byte[] certificate = new byte[4096];
        EsType<Integer> certificateLength = new EsType<>();
        assertEquals(0, device.exportCertificate(container, true, certificate, certificateLength));
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate, 0, certificateLength.getData()));
        // The container's certificate is the very one issued at provisioning.
        assertEquals(issued, cert);
        assertEquals(0, device.rsaSignData(container, digestInfo, signature, signatureLength));

        // Checked with the standard Java verifier over the plain document, so the key's hash, OID
        // and padding must all agree.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(document);
        assertTrue(verifier.verify(Arrays.copyOf(signature, signatureLength.getData())));
    }

    @Test
    public void aReadFromAnOffsetAskingForMoreThanIsLeftGivesTheRestOfTheFile() {
        long app = KeyIssuer.newKeyWithApplication(device, "1226003");
        byte[] seal = "a seal picture".getBytes(StandardCharsets.UTF_8);
        assertEquals(0, EsGMApiImpl.getInstance().createFile(app, SEAL_FILE, seal.length, 0xFF, 0x10));
        assertEquals(0, EsGMApiImpl.getInstance().writeFile(app, SEAL_FILE, 0, seal));
        byte[] buffer = new byte[seal.length];
        EsType<Integer> read = new EsType<>();
        // Asking for the full length from offset 2 gives what is left: the 14-byte seal yields 12
        // bytes.
        assertEquals(0, device.readFile(app, SEAL_FILE, 2, seal.length, buffer, read));
        assertArrayEquals(Arrays.copyOfRange(seal, 2, seal.length), Arrays.copyOf(buffer, read.getData()));
    }

    @Test
    public void wrongPinReportsTheTriesLeftAndLocksAtZero() {
        long app = KeyIssuer.newKeyWithApplication(device, "1224007");
        EsType<Integer> retries = new EsType<>();
        // The first wrong PIN leaves 2 tries, so a key starts with 3.
        assertEquals(167772196, device.verifyPIN(app, 1, "000000", retries));
        assertEquals(2, retries.getData().intValue());
        // The right PIN sets the count back to 3.
        assertEquals(0, device.verifyPIN(app, 1, USER_PIN, retries));
        assertEquals(3, retries.getData().intValue());

        assertEquals(167772196, device.verifyPIN(app, 1, "000000", retries));
        assertEquals(167772196, device.verifyPIN(app, 1, "000000", retries));
        assertEquals(1, retries.getData().intValue());
        // The third wrong PIN in a row gives a different code and leaves 0 tries.
        assertEquals(167772197, device.verifyPIN(app, 1, "000000", retries));
        assertEquals(0, retries.getData().intValue());
        // Once locked, even the right PIN is refused with the same code.
        assertEquals(167772197, device.verifyPIN(app, 1, USER_PIN, retries));
    }

    @Test
    public void connectToAKeyNotInReachFails() {
        // No key was provisioned for this serial, so the connect returns a non-zero status and
        // leaves the device disconnected.
        assertNotEquals(0, device.connect(2, "1225004".getBytes()));
        assertFalse(device.isConnected());
    }
}
