package com.mividex.sdk.gm.beans;

/**
 * An RSA public key as the key hands it out: modulus and exponent, unsigned big-endian.
 */
public class RSAPublicKeyBlob {
    public int algID;
    public int bitLen;
    public byte[] modulus;
    public byte[] publicExponent;
}
