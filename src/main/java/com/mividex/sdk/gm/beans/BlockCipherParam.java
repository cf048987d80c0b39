package com.mividex.sdk.gm.beans;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Parameters of a block cipher or MAC: IV (at most 32 bytes), padding and feedback bits.
 */
public class BlockCipherParam {
    public byte[] iv = new byte[0];
    public int paddingType;
    public int feedBitLen;

    /**
     * The 44-byte form the key library takes: IV in 32 bytes, its length, padding and feedback
     * bits, each a little-endian 32-bit value. The checked exceptions are those its caller
     * reports as -4.
     */
    public byte[] serialize() throws IllegalAccessException, NoSuchFieldException {
        ByteBuffer out = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        out.put(iv, 0, Math.min(iv.length, 32));
        out.position(32);
        out.putInt(Math.min(iv.length, 32)).putInt(paddingType).putInt(feedBitLen);
        return out.array();
    }
}
