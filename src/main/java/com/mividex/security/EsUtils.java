package com.mividex.security;

/**
 * Helpers for what the key signs.
 */
public class EsUtils {
    public static final int HASH_SHA1 = 1;
    public static final int HASH_SHA256 = 2;

    /** DER of DigestInfo up to the hash value (RFC 8017, 9.2 note 1). */
    private static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    private static final byte[] SHA256_PREFIX = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60,
            (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

    /**
     * Prefixes a hash with its algorithm's DigestInfo, the input of a PKCS#1 v1.5 signature.
     *
     * @return the DigestInfo, or null when hash is null or the algorithm is not known
     */
    public static byte[] addHashOid(int esHashId, byte[] hash) {
        byte[] prefix = esHashId == HASH_SHA256 ? SHA256_PREFIX
                : esHashId == HASH_SHA1 ? SHA1_PREFIX : null;
        if (prefix == null || hash == null) {
            return null;
        }
        byte[] digestInfo = new byte[prefix.length + hash.length];
        System.arraycopy(prefix, 0, digestInfo, 0, prefix.length);
        System.arraycopy(hash, 0, digestInfo, prefix.length, hash.length);
        return digestInfo;
    }
}
