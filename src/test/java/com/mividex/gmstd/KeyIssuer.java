/*
 * Puts a key device into the state the tests start from. newKeyWithApplication switches the key on
 * by its serial, connects to it and creates one application. provision builds on that application
 * a signing container, an RSA pair made on the key, a certificate for that pair's public key and a
 * seal file holding the given bytes. Every device call is asserted to return 0, so the first
 * failing step stops the test at that call. provision ends by disconnecting, so a caller must
 * connect again before using the key.
 */
package com.mividex.gmstd;

import static org.junit.Assert.assertEquals;

import com.mividex.sdk.gm.EsType;
import com.mividex.sdk.gm.IEsDeviceAPIJNI;
import com.mividex.sdk.gm.beans.RSAPublicKeyBlob;
import com.mividex.sdk.gm.esdevice.EsGMApiImpl;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;

/** The issuer's work on a key in the stand-in, through EsGmDevice and EsGMApiImpl. */
public final class KeyIssuer {
    /**
     * User PIN given to the application by newKeyWithApplication; it is public so callers can
     * present the same PIN.
     */
    public static final String USER_PIN = "123456";
    /**
     * Name of the file made in the application for the seal bytes; its size is fixed to the seal's
     * length when it is created.
     */
    public static final String SEAL_FILE = "SealType_120_80";

    private KeyIssuer() {
    }

    /** Connects to a key just switched on and gives it an application with a 3-try user PIN. */
    public static long newKeyWithApplication(EsGmDevice device, String serial) {
        // The key is switched on by its serial first; connect then addresses the same key by the
        // serial's bytes.
        IEsDeviceAPIJNI.switchOn(serial);
        assertEquals(0, device.connect(2, serial.getBytes()));
        // The EsType is filled by createApplication with the new application's handle, which
        // getData returns.
        EsType<Long> app = new EsType<>();
        assertEquals(0, EsGMApiImpl.getInstance().createApplication("SEAL_APP", "88888888", 0, USER_PIN, 3, 0xFF, app));
        return app.getData();
    }

    /** Container, key pair, a certificate for its public key, seal file; leaves the key disconnected. */
    public static X509Certificate provision(EsGmDevice device, String serial, byte[] seal) throws Exception {
        EsGMApiImpl api = EsGMApiImpl.getInstance();
        long app = newKeyWithApplication(device, serial);
        EsType<Long> container = new EsType<>();
        assertEquals(0, api.createContainer(app, "SIGN", container));
        RSAPublicKeyBlob blob = new RSAPublicKeyBlob();
        // The pair is generated on the key inside the container; only the public part comes back,
        // as the blob's modulus and exponent.
        assertEquals(0, api.genRSAKeyPair(container.getData(), 2048, blob));
        // BigInteger(1, …) reads the blob's bytes as an unsigned big-endian number, so a first
        // byte with its top bit set cannot make the modulus negative.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, blob.modulus), new BigInteger(1, blob.publicExponent)));
        // A fresh software RSA pair acts as the issuer; only the certificate leaves this method,
        // never the issuer key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair issuer = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        // Certificate with serial 1, issuer CN=Test CA and subject CN=<serial>. It is valid from
        // one minute back (now − 60000 ms), so a check made right after issue already finds it in
        // force, until one day ahead (now + 86400000 ms).
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.ONE,
                        new Date(now - 60000), new Date(now + 86400000L),
                        new X500Name("CN=" + serial), publicKey)
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
        // The DER-encoded certificate goes into the same container that holds the key pair.
        assertEquals(0, api.importCertificate(container.getData(), true, cert.getEncoded()));
        // The file has to exist, with room for the whole seal, before writeFile runs; writing at
        // offset 0 then fills it completely.
        assertEquals(0, api.createFile(app, SEAL_FILE, seal.length, 0xFF, 0x10));
        assertEquals(0, api.writeFile(app, SEAL_FILE, 0, seal));
        assertEquals(0, device.disconnect());
        return cert;
    }
}
