package com.mividex.driver.apdu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The key's frame as the transport receives it: FF AA, length 00 05 and its complement FF FA,
 * type 0x84 (a whole response), payload 90 00, then the CRC-16 (polynomial 0x8005, start 0)
 * of the length bytes, type and payload, 12 5F.
 */
@RunWith(RobolectricTestRunner.class)
public class ApduTransportTest {
    private static final byte[] FRAME = {
            (byte) 0xFF, (byte) 0xAA, 0x00, 0x05, (byte) 0xFF, (byte) 0xFA,
            (byte) 0x84, (byte) 0x90, 0x00, 0x12, 0x5F};

    @Test
    public void wellFormedFrameIsTakenAndOneWithAFlippedCrcBitIsDropped() {
        int queued = ApduTransport.writeIndex;
        byte[] corrupt = FRAME.clone();
        corrupt[FRAME.length - 1] ^= 0x01;
        ApduTransport.feedBytes(corrupt, corrupt.length);
        assertEquals(queued, ApduTransport.writeIndex);

        ApduTransport.feedBytes(FRAME, FRAME.length);
        assertEquals(queued + 1, ApduTransport.writeIndex);
        int slot = queued % 16;
        assertEquals(3, ApduTransport.lengths[slot]);
        assertEquals(0x84, ApduTransport.ringBuffer[slot * 8192]);
        assertEquals(0x90, ApduTransport.ringBuffer[slot * 8192 + 1]);
        assertEquals(0x00, ApduTransport.ringBuffer[slot * 8192 + 2]);
    }
}
