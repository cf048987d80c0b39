package com.mividex.sdk.gm;

import com.mividex.security.EsUtils;

/**
 * Maps the GM algorithm identifiers (GM/T 0006) to the library's own.
 */
public class ConstantsUtil {
    public static final int SGD_SHA1 = 0x00000002;
    public static final int SGD_SHA256 = 0x00000004;

    /**
     * @return the EsUtils hash id for a GM hash id, or -1 for a hash EsUtils does not know
     */
    public static int gmHashId2EsHashId(int gmHashId) {
        switch (gmHashId) {
            case SGD_SHA1:
                return EsUtils.HASH_SHA1;
            case SGD_SHA256:
                return EsUtils.HASH_SHA256;
            default:
                return -1;
        }
    }
}
