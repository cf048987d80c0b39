/*
 * Builds a detached CMS SignedData around a signature made on the key. The caller first gets the
 * DER attribute set from getAuthenticatedAttributeBytes for the key to sign, hands the signature
 * to setExternalDigest, then calls getEncodedPKCS7 with the same document digest; the attributes
 * are rebuilt from that digest, so a different one would no longer match what was signed.
 */
package com.zalmevel.eoffice.qysukey.manager;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * PKCS#7（CMS SignedData）签名：UKey在外部对认证属性签名，这里组装签名值、证书链，
 * 时间戳服务应答时附上对签名值的时间戳。
 */
public class QysPdfPKCS7 {

    private static final AlgorithmIdentifier SHA256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
    private static final AlgorithmIdentifier RSA = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);

    /** The signer's certificate first, then the certificates above it. */
    private final Certificate[] chain;
    /**
     * The key's signature over the attribute set; null until setExternalDigest runs, and
     * getEncodedPKCS7 needs it set.
     */
    private byte[] externalDigest;

    public QysPdfPKCS7(Certificate[] chain) {
        this.chain = chain;
    }

    /**
     * 认证属性（内容类型、文档摘要）的DER编码，UKey对它的摘要签名
     */
    public byte[] getAuthenticatedAttributeBytes(byte[] digest) {
        try {
            return getAuthenticatedAttributeSet(digest).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * DERSet sorts the two attributes by their encoding, so both calls produce the same bytes for
     * the same digest.
     */
    private ASN1Set getAuthenticatedAttributeSet(byte[] digest) {
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(PKCSObjectIdentifiers.data)));
        attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
        return new DERSet(attributes);
    }

    /**
     * UKey对认证属性的签名值
     */
    public void setExternalDigest(byte[] signature) {
        this.externalDigest = signature;
    }

    /**
     * DER编码的SignedData（不含文档内容）；tsaClient给出时间戳时作为签名的非认证属性
     */
    public byte[] getEncodedPKCS7(byte[] digest, QysTSAClient tsaClient) {
        try {
            ASN1EncodableVector certs = new ASN1EncodableVector();
            // Each certificate is re-parsed from its encoding into the ASN.1 form SignedData
            // takes, keeping the chain order.
            for (Certificate cert : chain) {
                certs.add(org.bouncycastle.asn1.x509.Certificate.getInstance(cert.getEncoded()));
            }
            // The timestamp covers the signature value; with no client, or no token back, the
            // signer gets no unsigned attributes.
            byte[] token = tsaClient == null ? null : tsaClient.getTimeStampToken(externalDigest);
            ASN1Set unsignedAttributes = token == null ? null : new DERSet(new Attribute(
                    PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(token))));
            // The signer is named by issuer and serial number of the chain's first certificate, so
            // the chain must not be empty.
            SignerInfo signerInfo = new SignerInfo(
                    new SignerIdentifier(new IssuerAndSerialNumber(org.bouncycastle.asn1.x509.Certificate.getInstance(certs.get(0)))),
                    SHA256, getAuthenticatedAttributeSet(digest), RSA, new DEROctetString(externalDigest), unsignedAttributes);
            // The encapsulated content has type data but no content, so the document itself stays
            // outside the signature; no CRLs are added.
            SignedData signedData = new SignedData(new DERSet(SHA256), new ContentInfo(PKCSObjectIdentifiers.data, null),
                    new DERSet(certs), null, new DERSet(signerInfo));
            return new ContentInfo(PKCSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
        } catch (CertificateEncodingException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
