/*
 * Moves APDUs to and from a device over a byte link. sendApdu hands each command to transceive,
 * which writes frames through callback.send and reads the replies that feedBytes has parsed,
 * CRC-checked and queued. The two sides meet in a 16-slot ring of received frames guarded by the
 * lock semaphore, while dataAvailable counts arrivals so transceive can wait in 10 ms steps.
 * transceive runs a poll, handshake, command and read-back state machine and keeps cardReady and
 * toggleBit across calls, so a later command skips the handshake and alternates its frame type.
 * cancel and abort set flags that the exchange checks.
 */
package com.mividex.driver.apdu;

import android.os.SystemClock;

import com.mividex.driver.util.BytesUtil;
import com.mividex.driver.util.LogUtil;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * All state is static, so the process shares one exchange; sendApdu being synchronized on the
 * class keeps callers from overlapping on the shared buffers.
 */
public class ApduTransport {
    private static final String TAG = ApduTransport.class.getSimpleName();

    /**
     * Set when a stored frame has type 144; cleared by cancel and abort.
     */
    static boolean responseOk = false;
    /**
     * Released once per stored frame; resetQueue drains it so permits left from an earlier
     * exchange do not wake the next one early.
     */
    static final Semaphore dataAvailable = new Semaphore(0);
    /**
     * Binary semaphore guarding readIndex, writeIndex and the ring arrays between storeFrame on
     * the feedBytes side and the readers used by transceive.
     */
    static final Semaphore lock = new Semaphore(1);
    /**
     * Outgoing sink; deliver returns -2 while it is null, so no frame can be sent until it is set.
     */
    public static ApduCallback callback;
    /**
     * Running counters, not slot numbers: a slot is the counter modulo 16 and writeIndex -
     * readIndex is the unread count, held at 15 or less by storeFrame.
     */
    static int readIndex;
    static int writeIndex;
    /**
     * Per-slot arrival time, stored length and contents; slot s holds its type and then its
     * payload from ringBuffer[s * 8192] onward.
     */
    static long[] timestamps = new long[16];
    static int[] lengths = new int[16];
    static short[] ringBuffer = new short[16 * 8192];
    /**
     * Receive parser position, kept across feedBytes calls so one frame may arrive split over
     * several calls; 0 means hunting for the FF AA header.
     */
    static int parseState;
    /**
     * copyPos is the next write index into frameBuf; expectedLength is the type plus payload count
     * once the header has passed its checks.
     */
    static long copyPos = 0;
    static long expectedLength = 0;
    /**
     * Holds one incoming frame from the length field on: four length values, type, payload, two
     * CRC values.
     */
    static short[] frameBuf = new short[8192];
    static short[] inputBuf = new short[8192];
    static byte[] outBytes = new byte[8192];
    /**
     * True once the handshake is done, so the next transceive sends the command at once; cleared
     * on any failed exchange and at the start of the first sendApdu after cancel or abort.
     */
    static volatile boolean cardReady = false;
    /**
     * Picks the command frame type, 8 when true and 0 when false; it flips at the start of each
     * exchange made while cardReady.
     */
    static volatile boolean toggleBit = false;

    /**
     * Chunk request body: offset then length, each high byte first.
     */
    static short[] cmdBuf = new short[64];
    /**
     * sendBuf holds outgoing frames; recvBuf gets the payload of the frame just taken; typeOut,
     * timeOut and lenOut are one-element out parameters of takeFrame; txBuf and rxBuf carry
     * sendApdu's command and reply.
     */
    static short[] sendBuf = new short[8192];
    static short[] recvBuf = new short[8192];
    static short[] typeOut = new short[1];
    static long[] timeOut = new long[1];
    static int[] lenOut = new int[1];
    static short[] txBuf = new short[8192];
    static short[] rxBuf = new short[8192];

    private static int min(int a, int b) {
        return a > b ? b : a;
    }

    // Frame layout: FF AA, length, inverted length, type, payload, CRC-16.
    private static int buildFrame(short type, short[] data, int dataLen, short[] frame, int frameCap) {
        int length = dataLen + 3;
        int total = dataLen + 9;
        if (frameCap < total) {
            return 0;
        }
        frame[0] = 0xFF;
        frame[1] = 0xAA;
        frame[2] = (short) (length >> 8);
        frame[3] = (short) (length & 0xFF);
        // The inverted copy lets feedBytes reject a corrupt length before reading the body.
        frame[4] = (short) ((~(length >> 8)) & 0xFF);
        frame[5] = (short) ((~length) & 0xFF);
        frame[6] = type;
        if (dataLen > 0) {
            System.arraycopy(data, 0, frame, 7, dataLen);
        }
        int crcPos = dataLen + 7;
        // The CRC covers the length fields, type and payload, starting after the FF AA marker; the
        // receiver runs the same CRC over those values plus the two CRC values and expects 0.
        int crc = crc16(frame, 2, crcPos - 2);
        frame[crcPos] = (short) (crc >> 8);
        frame[crcPos + 1] = (short) (crc & 0xFF);
        return total;
    }

    /**
     * Copies the reply into response and its length into responseLen[0]; response must be large
     * enough for the reply and is left untouched on failure. Returns transceive's code, 0 on
     * success.
     */
    public static synchronized int sendApdu(byte[] apdu, int apduLen, byte[] response, int[] responseLen) {
        LogUtil.i(TAG, "SendApdu: " + BytesUtil.bytesToHexString(apdu, 0, apduLen));
        int result;
        // A pending cancel or abort forgets the handshake so this exchange starts by polling;
        // cancelled is then cleared, so an abort made before this call does not stop it.
        if (cancelRequested) {
            cardReady = false;
            cancelRequested = false;
        }
        cancelled = 0;
        // An empty APDU is sent as the single value 0xA4.
        if (apduLen == 0) {
            txBuf[0] = 0xA4;
            result = transceive(txBuf, 1, rxBuf, responseLen);
        } else {
            for (int i = 0; i < apduLen; i++) {
                txBuf[i] = (short) (apdu[i] & 0xFF);
            }
            result = transceive(txBuf, apduLen, rxBuf, responseLen);
        }
        // Any failure drops cardReady so the next call handshakes again.
        if (result != 0) {
            cardReady = false;
        } else {
            for (int i = 0; i < responseLen[0]; i++) {
                response[i] = (byte) (rxBuf[i] & 0xFF);
            }
        }

        return result;
    }

    /**
     * feedBytes passes frameBuf, which starts at the length field, with len equal to type plus
     * payload; copying from index 4 makes each slot begin with the type.
     */
    private static int storeFrame(short[] frame, int len) {
        int slot = writeIndex % 16;
        acquireBlocking(lock);
        short cmdByte = frame[4];
        if (len > 0 && cmdByte == 144) {
            responseOk = true;
        }
        long now = SystemClock.elapsedRealtime();
        timestamps[slot] = now;
        lengths[slot] = len;
        System.arraycopy(frame, 4, ringBuffer, slot * 8192, len);
        writeIndex++;
        // Once a write makes the unread count 16, the oldest unread frame is skipped, so a slow
        // reader loses old frames rather than blocking the parser.
        if (writeIndex - readIndex >= 16) {
            ++readIndex;
        }
        lock.release();
        // One permit per frame wakes a transceive waiting in acquireWithTimeout.
        dataAvailable.release();
        return len;
    }

    /**
     * Bitwise 16-bit CRC with polynomial value 32773, zero start, highest bit first. Bits above 15
     * pile up in the int but never reach bit 15 or the masked result, so no masking is needed
     * inside the loop.
     */
    private static int crc16(short[] buf, int offset, int len) {
        int crc = 0;
        while (len-- > 0) {
            for (int bit = 128; bit != 0; bit >>= 1) {
                if ((crc & 32768) != 0) {
                    crc = (crc << 1) ^ 32773;
                } else {
                    crc <<= 1;
                }
                if ((buf[offset] & bit) != 0) {
                    crc ^= 32773;
                }
            }
            ++offset;
        }
        return 65535 & crc;
    }

    // Runs the request/response exchange with the device; returns 0 on success or an error code.
    private static int transceive(short[] sendData, int sendLen, short[] recvData, int[] recvLenRef) {
        long lastFrameTime = SystemClock.elapsedRealtime();
        resetQueue();
        boolean commandSent = false;
        int state = 0;
        // Starting 50000 ms in the past makes the first poll or command go out on the first pass.
        long lastSend = lastFrameTime - 50000;
        long lastBusy = 0;
        boolean busy = false;
        // Counts timed sends; after six the call fails instead of sending a seventh. Chunk
        // requests undo their increment so long responses do not use it up.
        int retries = 0;
        int rxPos = 0;
        int peerLen = 0;
        int chunkLen = 0;
        // Set by a frame that wants the next step; cleared after every timed section, so in state
        // 4 a timed pass finding it false means the requested chunk never came.
        boolean needPush = true;
        // With a prior handshake the bit flips and the command goes out at once; otherwise polling
        // starts from state 0.
        if (cardReady) {
            toggleBit = !toggleBit;
            state = 2;
        } else {
            resetQueue();
        }
        while (cancelled == 0) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastFrameTime >= 15000) {
                // -530573567 covers timeouts, exhausted retries, send failures in the timed
                // section, cancellation and status 4; -530573566 covers malformed or rejected
                // reports and send failures while answering them.
                return -530573567;
            }
            if (state == 0 && now - lastSend >= 1000) {
                int pkt = buildFrame((short) 1, null, 0, sendBuf, sendBuf.length);
                if (deliver(sendBuf, pkt) != 0) {
                    return -530573567;
                }
                lastSend = SystemClock.elapsedRealtime();
            } else if (!busy || now - lastBusy > 1500) {
                if (busy && now - lastBusy > 1500) {
                    busy = false;
                } else if (now - lastSend >= 5000) {
                    if (retries > 5) {
                        return -530573567;
                    }
                    retries++;
                    switch (state) {
                        case 1:
                            int pkt = buildFrame((short) 1, null, 0, sendBuf, sendBuf.length);
                            if (deliver(sendBuf, pkt) != 0) {
                                return -530573567;
                            }
                            lastSend = SystemClock.elapsedRealtime();
                            break;
                        case 2:
                            // Once the command has gone out, later timed resends in this state
                            // send a type 1 poll instead. commandSent is cleared when the flag
                            // check calls for the command again.
                            if (commandSent) {
                                parseState = 0;
                                pkt = buildFrame((short) 1, null, 0, sendBuf, sendBuf.length);
                            } else {
                                pkt = buildFrame((short) (toggleBit ? 8 : 0), sendData, sendLen, sendBuf, sendBuf.length);
                            }
                            if (deliver(sendBuf, pkt) != 0) {
                                return -530573567;
                            }
                            lastSend = SystemClock.elapsedRealtime();
                            commandSent = true;
                            break;
                        case 4:
                            if (needPush) {
                                // Offsets pack chunks of 258, 257, 256 and so on; the loop counts
                                // chunks already read to get the next size. For peerLen 600: rxPos
                                // 0 gives 258, rxPos 258 gives 257, rxPos 515 gives min(85, 256) =
                                // 85, ending at 600.
                                --retries;
                                int skip = 0;
                                int page = 0;
                                while (skip < rxPos) {
                                    skip += 258 - page;
                                    page++;
                                }
                                chunkLen = min(peerLen - rxPos, 258 - page);
                                cmdBuf[0] = (short) (rxPos >> 8);
                                cmdBuf[1] = (short) (rxPos & 0xFF);
                                cmdBuf[2] = (short) (chunkLen >> 8);
                                cmdBuf[3] = (short) (chunkLen & 0xFF);
                                pkt = buildFrame((short) 2, cmdBuf, 4, sendBuf, sendBuf.length);
                                if (deliver(sendBuf, pkt) != 0) {
                                    return -530573567;
                                }
                                lastSend = SystemClock.elapsedRealtime();
                                break;
                            } else {
                                // No chunk was requested on the previous pass, so the device is
                                // polled and the exchange falls back to state 3, where the next
                                // length report restarts the read from offset 0.
                                parseState = 0;
                                pkt = buildFrame((short) 1, null, 0, sendBuf, sendBuf.length);
                                if (deliver(sendBuf, pkt) != 0) {
                                    return -530573567;
                                }
                                lastSend = SystemClock.elapsedRealtime();
                                state = 3;
                                break;
                            }
                        // State 3 polls, then waits up to 500 slices of 10 ms for a reply, leaving
                        // early when a frame arrives and failing if cancelled.
                        default:
                            parseState = 0;
                            pkt = buildFrame((short) 1, null, 0, sendBuf, sendBuf.length);
                            if (deliver(sendBuf, pkt) != 0) {
                                return -530573567;
                            }
                            lastSend = SystemClock.elapsedRealtime();
                            int wait = 0;

                            while (wait < 500) {
                                acquireWithTimeout(dataAvailable);
                                if (available() > 0) {
                                    break;
                                }
                                if (cancelled != 0) {
                                    return -530573567;
                                }
                                ++wait;
                            }
                    }
                }
            }
            // Waits up to 10 ms for a frame so the loop does not spin.
            if (available() <= 0) {
                acquireWithTimeout(dataAvailable);
            }
            needPush = false;
            while (available() > 0) {
                takeFrame(typeOut, timeOut, lenOut, recvBuf);
                short type = typeOut[0];
                // lastFrameTime holds the start time and then the timestamp of each frame taken, so
                // the 15000 ms limit counts from the last frame received, not from the call.
                lastFrameTime = timeOut[0];
                int plen = lenOut[0];
                // Any frame in state 0 counts as contact.
                if (state == 0) {
                    state = 1;
                }
                switch (type) {
                    // Type 128 accepts the command, moving state 2 to 3.
                    case 128:
                        if (state == 2) {
                            state = 3;
                        }
                        busy = false;
                        break;
                    // Type 129 asks for the next step now.
                    case 129:
                        lastSend = SystemClock.elapsedRealtime() - 5000;
                        needPush = true;
                        busy = false;
                        break;
                    // Type 130 marks busy; in state 1 it is answered with a type 4 frame.
                    case 130:
                        if (1 == state) {
                            int pkt = buildFrame((short) 4, null, 0, sendBuf, sendBuf.length);
                            if (deliver(sendBuf, pkt) != 0) {
                                return -530573566;
                            }
                            lastSend = SystemClock.elapsedRealtime();
                            lastBusy = lastFrameTime;
                            state = 1;
                            busy = true;
                        } else {
                            lastBusy = lastFrameTime;
                            busy = true;
                        }
                        break;
                    case 131:
                        // Type 131 is a four-value report: [0] a status code, [1] and [2] a
                        // response length when the status is 3, [3] a value checked against
                        // toggleBit. Status 0 fails the call.
                        if (plen != 4) {
                            return -530573566;
                        }
                        if (recvBuf[0] == 0) {
                            return -530573566;
                        }
                        if (!cardReady) {
                            // The first report sets toggleBit opposite to the device value: 0 or
                            // 255 gives 8, 8 gives 0; anything else fails.
                            if (recvBuf[3] == 0 || recvBuf[3] == 255) {
                                cardReady = true;
                                toggleBit = true;
                            } else if (recvBuf[3] == 8) {
                                cardReady = true;
                                toggleBit = false;
                            } else {
                                return -530573566;
                            }
                        } else if (toggleBit != (recvBuf[3] == 8)) {
                            lastSend = SystemClock.elapsedRealtime() - 5000 + 100;
                            state = 2;
                            needPush = true;
                            commandSent = false;
                            busy = false;
                            break;
                        }
                        // Status 2 is answered with a type 4 frame; 1, 3 or 4 move to state 2 and
                        // send the command on the next pass.
                        if (1 == state) {
                            if (recvBuf[0] == 2) {
                                int pkt = buildFrame((short) 4, null, 0, sendBuf, sendBuf.length);
                                if (deliver(sendBuf, pkt) != 0) {
                                    return -530573566;
                                }
                                lastSend = SystemClock.elapsedRealtime();
                                lastBusy = lastFrameTime;
                                state = 1;
                                busy = true;
                            } else if (recvBuf[0] == 1 || recvBuf[0] == 3 || recvBuf[0] == 4) {
                                lastSend = SystemClock.elapsedRealtime() - 5000;
                                state = 2;
                                needPush = true;
                                busy = false;
                            } else {
                                busy = false;
                            }
                        } else if (2 == state) {
                            if (recvBuf[0] == 2) {
                                busy = true;
                                lastBusy = lastFrameTime;
                            } else if (recvBuf[0] == 1) {
                                // Status 1 whose [3] is not the command type sends the command
                                // again.
                                if (recvBuf[3] != (toggleBit ? 8 : 0)) {
                                    lastSend = SystemClock.elapsedRealtime() - 5000;
                                    state = 2;
                                    needPush = true;
                                    commandSent = false;
                                    busy = false;
                                } else {
                                    busy = false;
                                }
                            } else if (recvBuf[0] != 3) {
                                if (recvBuf[0] == 4) {
                                    return -530573567;
                                }
                                busy = false;
                            } else {
                                // Example: [1] = 2 and [2] = 88 give 600. The response is then
                                // read from offset 0 with an immediate chunk request.
                                peerLen = recvBuf[1] * 256 + recvBuf[2];
                                if (peerLen > recvBuf.length) {
                                    return -530573566;
                                }
                                lastSend = SystemClock.elapsedRealtime() - 5000;
                                state = 4;
                                rxPos = 0;
                                needPush = true;
                                busy = false;
                            }
                        } else if (3 == state) {
                            if (recvBuf[0] == 2) {
                                busy = true;
                                lastBusy = lastFrameTime;
                            } else if (recvBuf[0] != 3) {
                                if (recvBuf[0] == 4) {
                                    return -530573567;
                                }
                                busy = false;
                            } else {
                                peerLen = recvBuf[1] * 256 + recvBuf[2];
                                if (peerLen > recvBuf.length) {
                                    return -530573566;
                                }
                                lastSend = SystemClock.elapsedRealtime() - 5000;
                                state = 4;
                                rxPos = 0;
                                needPush = true;
                                busy = false;
                            }
                        } else if (4 == state && recvBuf[0] == 4) {
                            return -530573567;
                        } else {
                            busy = false;
                        }
                        break;
                    case 133:
                        // Type 133 carries one chunk; a chunk whose size differs from the request
                        // is ignored.
                        if (plen <= 0) {
                            return -530573566;
                        }
                        if (4 == state) {
                            if (chunkLen != plen) {
                                busy = false;
                                break;
                            }
                            System.arraycopy(recvBuf, 0, recvData, rxPos, plen);
                            rxPos += plen;
                            // Passing peerLen fails; a short total asks for the next chunk at
                            // once, an exact total finishes.
                            if (rxPos > peerLen) {
                                return -530573566;
                            }
                            if (rxPos != peerLen) {
                                lastSend = SystemClock.elapsedRealtime() - 5000;
                                needPush = true;
                                busy = false;
                            } else {
                                recvLenRef[0] = peerLen;
                                state = 5;
                                busy = false;
                            }
                        } else {
                            busy = false;
                        }
                        break;
                    case 132:
                        // Type 132 carries the whole response in one frame of at least 2 values,
                        // taken only after the command was accepted.
                        if (plen < 2) {
                            return -530573566;
                        }
                        if (3 == state || 4 == state) {
                            System.arraycopy(recvBuf, 0, recvData, 0, plen);
                            recvLenRef[0] = plen;
                            state = 5;
                        }
                        busy = false;
                        break;
                    case 134:
                        // Type 134 before the command returns to state 1 with an immediate poll.
                        if (state != 0 && state != 1) {
                            busy = false;
                            break;
                        }
                        lastSend = SystemClock.elapsedRealtime() - 5000;
                        state = 1;
                        needPush = true;
                        busy = false;
                        break;
                    default:
                        busy = false;
                }
                // Stop taking frames once complete; leftovers are dropped by the next resetQueue.
                if (state >= 5) {
                    break;
                }
            }
            if (state >= 5) {
                // Reached only with state 5, so this returns 0.
                return state >= 5 ? 0 : -530573567;
            }
        }
        // The loop ends when abort or an interrupt sets cancelled.
        return -530573567;
    }

    /**
     * Pops the oldest frame: type, arrival time, payload length and payload go to the out
     * parameters; returns the stored length including the type. On an empty queue it returns 0
     * with type 255 and length 0, leaving timeOut unchanged.
     */
    private static int takeFrame(short[] typeOut, long[] timeOut, int[] lenOut, short[] dataOut) {
        lenOut[0] = 0;
        typeOut[0] = 255;
        acquireBlocking(lock);
        int index = readIndex % 16;
        int len = 0;
        if (writeIndex <= readIndex) {
            lock.release();
            return 0;
        }
        timeOut[0] = timestamps[index];
        len = lengths[index];
        lenOut[0] = len - 1;
        if (len > 0) {
            typeOut[0] = ringBuffer[index * 8192];
        }
        if (len > 1) {
            System.arraycopy(ringBuffer, index * 8192 + 1, dataOut, 0, len - 1);
        }
        readIndex++;
        lock.release();
        return len;
    }

    static volatile boolean cancelRequested = false;

    /**
     * Only marks that the next sendApdu must clear cardReady; a running exchange goes on.
     */
    public static void cancel() {
        cancelRequested = true;
        responseOk = false;
    }

    /**
     * Takes raw received bytes split in any way across calls; count must not exceed the 8192
     * length of inputBuf.
     */
    public static void feedBytes(byte[] data, int count) {
        for (int i = 0; i < count; i++) {
            inputBuf[i] = (short) (data[i] & 255);
        }
        int i = 0;
        while (i < count) {
            switch (parseState) {
                case 0:
                    // Skips to the next 0xFF; a repeated 0xFF in state 1 keeps waiting for 0xAA,
                    // so FF FF AA still starts a frame.
                    while (i < count) {
                        if (inputBuf[i] == 255) {
                            i++;
                            parseState = 1;
                            break;
                        }
                        i++;
                    }
                    break;
                case 1:
                    if (inputBuf[i] == 170) {
                        parseState = 2;
                    } else if (inputBuf[i] == 255) {
                        parseState = 1;
                    } else {
                        parseState = 0;
                    }
                    i++;
                    break;
                case 2:
                    frameBuf[0] = inputBuf[i++];
                    parseState = 3;
                    break;
                case 3:
                    frameBuf[1] = inputBuf[i++];
                    parseState = 4;
                    break;
                case 4:
                    frameBuf[2] = inputBuf[i++];
                    parseState = 5;
                    break;
                case 5:
                    frameBuf[3] = inputBuf[i++];
                    // The length is accepted only when values 2 and 3 are the bitwise inverses of
                    // values 0 and 1.
                    if (frameBuf[0] == ((~frameBuf[2]) & 0xFF) && frameBuf[1] == ((~frameBuf[3]) & 0xFF)) {
                        expectedLength = frameBuf[0] * 256 + frameBuf[1];
                        // After removing the two CRC values, expectedLength must be 1 to 8183 so
                        // the whole frame fits frameBuf. Example: length 7 gives 5, filling
                        // indexes 4 to 8 with the body and 9 and 10 with the CRC.
                        if (expectedLength < 3
                                || (expectedLength -= 2) > 8183) {
                            parseState = 0;
                            break;
                        } else {
                            copyPos = 2 + 2;
                            parseState = 6;
                            break;
                        }
                    } else {
                        parseState = 0;
                    }
                    break;
                case 6:
                    // Copies as much body as this call holds; the rest continues on the next call.
                    int remaining = min(count - i, (int) (expectedLength + 2 + 2 - copyPos));
                    System.arraycopy(inputBuf, i, frameBuf, (int) copyPos, remaining);
                    i += remaining;
                    copyPos += remaining;
                    if (copyPos == expectedLength + 2 + 2) {
                        parseState = 7;
                    }
                    break;
                case 7:
                    frameBuf[(int) (expectedLength + 2 + 2)] = inputBuf[i++];
                    parseState = 8;
                    break;
                case 8:
                    frameBuf[(int) (expectedLength + 2 + 2 + 1)] = inputBuf[i++];
                    // An intact frame yields 0 over its body and CRC; a bad one is dropped and the
                    // parser hunts for the next header.
                    if (crc16(frameBuf, 0, (int) (expectedLength + 2 + 2 + 2)) == 0) {
                        storeFrame(frameBuf, (int) expectedLength);
                    }
                    parseState = 0;
                    break;
                default:
                    i++;
                    parseState = 0;
            }
        }
    }

    /**
     * Waits at most 10 ms; returns false on timeout or interrupt. An interrupt stops the exchange
     * as abort() does and stays set for the caller.
     */
    private static boolean acquireWithTimeout(Semaphore s) {
        boolean result = false;
        try {
            result = s.tryAcquire(10, TimeUnit.MILLISECONDS);
            return result;
        } catch (InterruptedException e) {
            e.printStackTrace();
            cancelled = 1;
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /**
     * Narrows each value to a byte in outBytes and passes len bytes to callback.send; 0 on
     * success, -1 when send returns false, -2 with no callback.
     */
    private static int deliver(short[] src, int len) {
        int idx = 0;
        while (idx < len) {
            outBytes[idx] = (byte) src[idx];
            idx++;
        }
        if (callback == null) {
            return -2;
        }
        if (callback.send(outBytes, len)) {
            return 0;
        } else {
            return -1;
        }
    }

    private static volatile int cancelled = 0;

    /**
     * Unlike cancel, sets cancelled so a running transceive leaves its loop and returns
     * -530573567; cancelRequested also makes the next sendApdu forget the handshake.
     */
    public static void abort() {
        cancelled = 1;
        cancelRequested = true;
        responseOk = false;
    }

    /**
     * On interrupt it still takes the permit uninterruptibly and restores the interrupt flag, so
     * the semaphore is held on return.
     */
    private static void acquireBlocking(Semaphore s) {
        try {
            s.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            s.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Drops unread frames and drains dataAvailable so the next wait wakes only for frames stored
     * after this.
     */
    private static void resetQueue() {
        acquireBlocking(lock);
        readIndex = writeIndex;
        while (dataAvailable.tryAcquire()) {
        }
        lock.release();
    }

    private static int available() {
        acquireBlocking(lock);
        int count = writeIndex - readIndex;
        lock.release();
        return count;
    }
}
