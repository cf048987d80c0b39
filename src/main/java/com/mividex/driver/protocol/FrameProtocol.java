/*
 * Carries request/response exchanges with a device over a pair of streams, using frames of FF AA,
 * a 16-bit length, its bitwise inverse, a command byte, data and a CRC-16. receiveData reads raw
 * bytes into parseStream, a byte-wise state machine whose state persists across reads. Each frame
 * whose CRC checks out goes into a 16-slot ring guarded by the mutex semaphore, and dataReady is
 * signalled. exchange converts the caller's bytes and runs waitResponse, which pings, sends the
 * request and collects the reply whole or in chunks from the ring. Only receiveData fills the
 * ring, so it must run on another thread while exchange waits.
 */
package com.mividex.driver.protocol;

import com.mividex.driver.util.LogUtil;
import com.mividex.driver.util.TimeUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

// 基于帧的设备通信协议：负责帧的封装、解析与收发

class FrameProtocol
{
    private static final String TAG = FrameProtocol.class.getSimpleName();
    // 接收缓冲区
    private final int recvBufSize = 8 * 1024;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Raw bytes of one read from inputStream; only the first count returned by read are valid.
     */
    private byte[] recvBuf = new byte[recvBufSize];
    /**
     * Byte copy of an outgoing frame; sendBytes writes at most its 8192 bytes.
     */
    private byte[]	sendBuf = new byte[recvBufSize];
    /**
     * The received bytes widened to 0..255 so parseStream can compare them with constants such as
     * 0xFF and 0xAA.
     */
    private short[] recvShorts = new short[recvBufSize];
    /**
     * One permit is released per queued frame and dequeueSlot never takes one, so permits can
     * outnumber pending frames; waiters use it only as a wake-up and recheck pendingCount.
     */
    private final Semaphore dataReady = new Semaphore(0);
    /**
     * Binary semaphore guarding readIndex, writeIndex and the slot arrays, which both the parsing
     * thread and the exchanging thread touch.
     */
    private final Semaphore mutex = new Semaphore(1);

    // 帧校验、队列、帧缓冲区参数
    private final int crcPoly = 0x8005;
    private final int queueSize = 16; // 帧队列：预备了多个槽位
    private final int maxFrameSize = 8 * 1024;
    /**
     * readIndex and writeIndex only grow; a counter modulo queueSize picks the slot and their
     * difference is the number of pending frames.
     */
    private int readIndex = 0;
    private int writeIndex = 0;
    private long[] slotTimes = new long[queueSize];// 帧时间队列
    private int[]	slotLengths = new int[queueSize]; // 帧长度队列
    /**
     * Slot k occupies slotData[k*maxFrameSize .. (k+1)*maxFrameSize) and holds the command byte
     * followed by the frame data.
     */
    private short[] slotData = new short[queueSize * maxFrameSize]; // 帧内容队列

    // 定义协议解析状态机的状态
    final int stateNone = 0;                // 查找同步头第一字节(0xFF)
    final int stateSync = stateNone + 1;    // 已收到0xFF，检测同步头第二字节(0xAA)
    final int stateLenHigh = stateSync + 1;  // 读取长度高字节
    final int stateLenLow = stateLenHigh + 1;  // 读取长度低字节
    final int stateLenHighInv = stateLenLow + 1;    // 读取长度高字节的反码
    final int stateLenLowInv = stateLenHighInv + 1;    // 读取长度低字节的反码并校验长度
    final int statePayload = stateLenLowInv + 1;    // 读取负载
    final int stateCrcHigh = statePayload + 1;    // 读取CRC高字节
    final int stateCrcLow = stateCrcHigh + 1;     // 读取CRC低字节并校验
    final int stateLimit = stateCrcLow + 1;

    // 定义协议中使用的一些变量
    int syncState = stateNone;
    /**
     * Starts at 4 for each frame because frame[0..3] already hold the length bytes and their
     * inverses.
     */
    long framePos = 0; // 帧缓冲区中的写入位置
    /**
     * Holds the header length first, then, after the header check, only the command-plus-data
     * count (header length minus the two CRC bytes).
     */
    long payloadLen = 0;
    final int headerLen = 9;
    final int maxLen = 8 * 1024;
    /**
     * Frame being assembled: [0..3] length bytes and inverses, [4] command, data after it, then
     * two CRC bytes at payloadLen+4 and +5.
     */
    short[] frame = new short[maxLen];
    /**
     * While false, the next waitResponse starts with pings; it is cleared by a failed exchange and
     * by requestReset or cancel on the next exchange.
     */
    private  volatile boolean handshakeDone = false;   // 是否已完成握手
    /**
     * Chooses the data command byte: true sends 8, false sends 0; it is flipped at the start of
     * each exchange after the handshake.
     */
    private volatile boolean toggleBit = false; // 交替位：数据帧的命令字节为8或0

    // 定义交互中使用的一些变量
    private short[] cmdBuf = new short[64];
    private short[] txBuf = new short[8 * 1024];
    private short[] rxBuf = new short[8 * 1024];
    /**
     * One-element arrays act as out parameters of dequeueSlot.
     */
    private short[] rxCmd = new short[]{0};// 接收帧的命令类型
    private long[] rxTime = new long[]{0}; // 接收帧的时间戳
    private int[]  rxLen = new int[]{0};   // 接收帧负载的长度
    private short[] sendFrame = new short[8 * 1024];
    /**
     * Reply assembled by waitResponse before exchange copies it, narrowed to bytes, into the
     * caller's array.
     */
    private short[] recvPayload = new short[8 * 1024];
    /**
     * Receives the reply when the caller passes a null recv array.
     */
    private byte[] defaultOutBuf = new byte[8 * 1024];
    private int[] defaultOutLen = new int[1];
    /**
     * Any nonzero value ends the waitResponse loop at its next check and the call fails with the
     * general error code.
     */
    private volatile int	cancelled = 0;     // 取消操作
    /**
     * Checked only at the start of exchange, so a request made during an exchange takes effect on
     * the following one.
     */
    private volatile boolean resetPending = false; // 重置握手状态

    // 读写队列的锁定更新
    private void acquireLock(Semaphore s)
    {
        // On interruption it still waits for the permit, uninterruptibly, then restores the
        // interrupt flag, so on return the caller always holds the permit and must release it.
        try {
            s.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            s.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
    }


    // 将已接收的帧入队
    private int enqueueSlot(short[] frame, int len)
    {
        // Clearing bit 16 does not change the value modulo 16, so this is writeIndex modulo 16;
        // for example writeIndex 21 gives 21 & ~16 = 5 and slot 5.
        int idx = (writeIndex & ~(queueSize)) % queueSize;
        acquireLock(mutex);
        long now = TimeUtil.GetTickCount();
        slotTimes[idx] = now;
        slotLengths[idx] = len;
        // Offset 4 skips the length bytes in the parser's frame, so the slot receives the command
        // byte and data only.
        System.arraycopy(frame,4, slotData, idx * maxFrameSize, len);
        writeIndex++;
        // writeIndex has already been incremented, so when 16 frames would be pending the oldest
        // is dropped and at most 15 remain.
        if (writeIndex - readIndex >= queueSize)
        {
            readIndex++;
        }
        mutex.release();
        // The wake-up is signalled only after the slot is complete and the mutex is released.
        dataReady.release();
        return len;
    }

    // 等待新数据到达（最多10毫秒）
    private static boolean tryWait(Semaphore s)
    {
        try {
            // Returns false after 10 ms without a permit or when interrupted.
            return s.tryAcquire(10, TimeUnit.MILLISECONDS );
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    // 拉取数据帧：将队列中的帧信息拉取出来
    // type[0]为“帧类型”
    // times[0]为帧时间
    // lengths[0]为“帧数据的长度”
    // data为“帧数据”
    // 返回值ret: 0为队列中已没有待处理的帧；  非0则为读取的帧长度
    private int dequeueSlot(short[] type, long[] times, int[] lengths, short[] data)
    {
        // Defaults set before locking, so an empty queue leaves lengths[0] at 0 and type[0] at
        // 0xFF.
        lengths[0] = 0;
        type[0] = 0xFF;
        acquireLock(mutex);
        int idx = (readIndex & ~queueSize) % queueSize;
        if (writeIndex <= readIndex)
        {
            mutex.release();
            return 0;
        }
        times[0] = slotTimes[idx];
        int len = slotLengths[idx];
        // The reported length excludes the command byte; a slot of length 5 yields type slot[0]
        // and 4 data bytes.
        lengths[0] = len - 1;
        if (len > 0)
        {
            type[0] = slotData[idx * maxFrameSize];
        }
        if (len > 1) {
            System.arraycopy(slotData, (idx * maxFrameSize) + 1, data,0, lengths[0]);
        }
        readIndex++;
        mutex.release();
        return len;
    }


    // 构建数据帧：负载payload中的数据是有效数据
    private static int buildFrame(short cmd, short[] payload, int plen, short[] frame, int maxLen)
    {
        // The header length counts command, data and the two CRC bytes; a ping with no data gives
        // 3 and a total frame of 9 bytes.
        int payloadLen = plen + 2 + 1;
        int frameLen = payloadLen + 6;
        if (maxLen < frameLen)
        {
            return 0;
        }
        frame[0] = 0xFF;
        frame[1] = 0xAA;
        frame[2] = (short)(payloadLen >> 8);
        frame[3] = (short)(payloadLen & 0xFF);
        // The inverted length bytes let the parser reject a corrupted length; a length of 00 03 is
        // followed by FF FC.
        frame[4] = (short)((~frame[2]) & 0xFF);
        frame[5] = (short)((~frame[3]) & 0xFF);
        frame[6] = cmd;
        if (plen > 0)
        {
            System.arraycopy(payload,0, frame,7, plen);
        }
        int crcOfs = 7 + plen;
        // The CRC covers frame[2] through the last data byte, the four length bytes plus command
        // plus data, which is 5 bytes for a frame without data.
        int crc = crc16(frame, 2, crcOfs - 2);
        frame[crcOfs + 0] = (short)(crc >> 8);
        frame[crcOfs + 1] = (short)(crc & 0xFF);
        return frameLen;
    }

    /**
     * MSB-first CRC-16 with polynomial 0x8005, zero start and no final XOR; each data bit is XORed
     * in as a polynomial after the shift, giving the remainder of the message times x^16. Running
     * it over a frame with its big-endian CRC appended yields 0, which parseStream relies on. Bits
     * above 16 pile up in crc but only bit 15 is tested and the result is masked.
     */
    private static int crc16(short[] data, int pos, int len)
    {
        int crc = 0x0000; // initial value
        int polynomial = 0x8005;
        while (len-- > 0)
        {
            // The mask walks from 0x80 down to 0x01, so bits are taken most significant first.
            for (short mask = (short)0x80; mask != 0; mask >>= 1)
            {
                if ((crc & 0x8000) != 0)
                {
                    crc = (crc << 1) ^ polynomial;
                }
                else
                {
                    crc <<= 1;
                }
                if ((data[pos] & mask) != 0)
                {
                    crc ^= polynomial;
                }
            }
            pos++;
        }
        return crc & 0xFFFF;
    }

    // 发送数据
    private int sendBytes(short[] src, int len)
    {
        // Only the low 8 bits of each short are sent; returns 0 on success or -1 if the stream
        // write throws.
        int ret = 0;
        for (int i = 0; i < len; i++)
        {
            sendBuf[i] = (byte)src[i];
        }

        try
        {
            // 写入数据
            outputStream.write(sendBuf,0,len);
        }catch (IOException ex) {
            ex.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    // 以十六进制输出数据日志
    private static void logHex(String desc, byte[] buffer ,int bufferLen)
    {
        // Builds one log line of byte count, tick time and the bytes as hex.
        String info = String.format("%dB@%d:", bufferLen, TimeUtil.GetTickCount());
        for (int i = 0; i < bufferLen; i++)
        {
            info += String.format("%02X", buffer[i]);
        }
        LogUtil.d(TAG,desc + info);
    }

    // 等待设备返回响应
    private int waitResponse(short[] send, int sendLen, short[] recv, int[] recvLen)
    {
        // General failure code for timeout, cancellation, failed sends and exhausted retries;
        // errProtocol marks malformed or unexpected frames.
        int retCode = -530573567;
        int errProtocol = -530573566;
        int recvSize = 0;
        int retry = 0;
        int txLen = 0;
        int recvOffset = 0;
        boolean dataSent = false;
        // 各个阶段的标识
        final int statePing = 0;
        final int stateUp = 1;
        final int stateReq = 2;
        final int stateResp = 3;
        final int stateDown = 4;
        final int stateEnd = 5;
        int state = statePing;

        // start is moved to each received frame's timestamp, so the 9000 ms limit measures silence
        // since the last frame, not the whole call.
        long start = TimeUtil.GetTickCount();
        // Backdating pingTime by 30 s makes the first loop pass send a ping at once.
        long pingTime = start - 30000;
        long busyTime = 0;
        long now = 0;

        clearQueue();
        // After an earlier handshake the pings are skipped and the toggle is flipped, so this
        // request uses the other command byte.
        if (handshakeDone)
        {
            toggleBit = !toggleBit;
            state = stateReq;
        }
        else
        {
            clearQueue();
        }

        boolean busy = false;
        while (cancelled == 0)
        {
            now = TimeUtil.GetTickCount();
            long timeElapse = now - start;

            if (timeElapse >= 9000)
            {
                return retCode;
            }
            // In the ping phase a ping is sent every 1000 ms; these sends do not count toward
            // retry.
            if ((state == statePing) && (now - pingTime) >= 1000) {
              txLen = buildFrame((short)0x1, null, 0, txBuf, txBuf.length);
              if( sendBytes(txBuf, txLen) != 0 )
              {
                return retCode;
              }
              pingTime = TimeUtil.GetTickCount();
            }
            else if (busy && ( (now - busyTime) <= 1500 ) )
            {
                // 仍在等待期内，不重传
            }
            else if (busy && ((now - busyTime) > 1500) )
            {
                busy = false;
            }
            else if ((now - pingTime) >= 3000)
            {
                if (retry > 10)
                {
                    return retCode;
                }
                ++retry;
                switch (state)
                {
                    case stateUp: // ping阶段超时重传
                        txLen = buildFrame((short)0x1, null, 0, txBuf, txBuf.length);
                        if (sendBytes(txBuf, txLen) != 0 )
                        {
                            return retCode;
                        }
                        pingTime = TimeUtil.GetTickCount();
                        break;
                    case stateReq: // 发送数据阶段
                        // The request goes once; later retransmits in this phase send a ping
                        // instead, unless a handler clears dataSent.
                        if (dataSent)
                        {
                            txLen = buildFrame((short)0x1, null, 0, txBuf, txBuf.length);
                        }
                        else
                        {
                            short alterCmd = toggleBit ? (short)8 : (short)0;
                            txLen = buildFrame(alterCmd, send, sendLen, txBuf, txBuf.length);
                        }
                        if (sendBytes(txBuf, txLen) != 0 )
                        {
                            return retCode;
                        }
                        pingTime = TimeUtil.GetTickCount();
                        dataSent = true;
                        break;
                    case stateDown: // 请求下一段响应数据
                        // Each chunk request asks for at most 494 bytes; with recvSize 1200 and
                        // recvOffset 988 it asks for 212 bytes at offset 988.
                        txLen = (recvSize - recvOffset > 494) ? 494 : recvSize - recvOffset;
                        cmdBuf[0] = (short)(recvOffset >> 8);
                        cmdBuf[1] = (short)(recvOffset & 0xFF);
                        cmdBuf[2] = (short)(txLen >> 8);
                        cmdBuf[3] = (short)(txLen & 0xFF);
                        txLen = buildFrame((short)0x2, cmdBuf, 4, txBuf, txBuf.length);
                        if (sendBytes(txBuf, txLen) != 0 )
                        {
                            return retCode;
                        }
                        pingTime = TimeUtil.GetTickCount();
                        break;
                    // In the response phase nothing is sent; it waits up to 50 × 10 ms for a
                    // frame, and the pass still uses up a retry.
                    default:
                        for (int i = 0; i < 50; i++)
                        {
                            tryWait(dataReady);
                            if (pendingCount() > 0)
                            {
                                break;
                            }
                        }
                        break;
                }
            }
            // Sleep at most 10 ms when nothing is queued so the loop does not spin.
            if (pendingCount() <= 0)
            {
                tryWait(dataReady);
            }
            // Handle every queued frame before the next timing decision.
            while (pendingCount() > 0)
            {
                dequeueSlot(rxCmd, rxTime, rxLen, rxBuf);
                // 以最近收到的帧的时间重新计算超时
                start = rxTime[0];
                int frameLen = rxLen[0];
                // Any frame from the device ends the ping phase.
                if (state == statePing)
                {
                    state = stateUp;
                }
                switch (rxCmd[0])
                {
                    case 0x80:
                        if (state == stateReq)
                        {
                            state = stateResp;
                        }
                        busy = false;
                        break;
                    // Clears busy and backdates pingTime by 3000 ms so the next pass retransmits
                    // at once.
                    case 0x81:
                        busy = false;
                        pingTime = TimeUtil.GetTickCount() - 3000;
                      break;
                    // In the handshake phase it answers with command 0x04 and waits out the busy
                    // period; in other phases it only marks busy.
                    case 0x82:
                        if (stateUp == state)
                        {
                            txLen = buildFrame((short)0x4, null, 0, txBuf, txBuf.length);
                            if (sendBytes(txBuf, txLen) != 0 )
                            {
                                return errProtocol;
                            }
                            pingTime = TimeUtil.GetTickCount();
                            busyTime = start;
                            state = stateUp;
                            busy = true;
                        }
                        else
                        {
                            busyTime = start;
                            busy = true;
                        }
                        break;
                    // Status frame of exactly 4 data bytes: [0] status code (0 rejected), [1..2]
                    // response size, [3] toggle value.
                    case 0x83:
                        if (frameLen != 4)
                        {
                            return errProtocol;
                        }
                        if (rxBuf[0] == 0)
                        {
                            return errProtocol;
                        }
                        if (!handshakeDone)
                        {
                            // 首次握手：根据第四个字节确定交替位
                            if ((rxBuf[3] == 0) || (rxBuf[3] == 0xFF))
                            {
                                handshakeDone = true;
                                toggleBit = true;
                            }
                            else if (rxBuf[3] == 8)
                            {
                                handshakeDone = true;
                                toggleBit = false;
                            }
                            else
                            {
                                return errProtocol;    // 不然为错误
                            }
                        }
                        // 已经初始化过，交替位不一致时重发数据
                        else if (toggleBit != (rxBuf[3] == 8))
                        {
                            state = stateReq;
                            pingTime = TimeUtil.GetTickCount() - 3000 + 100;
                            busy = false;
                            dataSent = false;
                            break;
                        }
                        // Handshake phase: status 2 is answered with 0x04 and busy; 1 or 3 moves
                        // straight to sending the request.
                        if (state == stateUp)
                        {
                            if (rxBuf[0] == 2)
                            {
                                txLen = buildFrame((short)0x4, null, 0, txBuf, txBuf.length);
                                if (sendBytes(txBuf, txLen) != 0)
                                {
                                    return errProtocol;
                                }
                                pingTime = TimeUtil.GetTickCount();
                                busyTime = start;
                                state = stateUp;
                                busy = true;
                            }
                            else if ((rxBuf[0] == 1) || (rxBuf[0] == 3))
                            {
                                pingTime = TimeUtil.GetTickCount() - 3000;
                                state = stateReq;
                                busy = false;
                            }
                            else
                            {
                                busy = false;
                            }
                        }
                        else if (state == stateReq)
                        {
                            // acknowledge
                            if (rxBuf[0] == 2)
                            {
                                busyTime = start;
                                state = stateReq;
                                busy = true;
                            }
                            else if (rxBuf[0] == 1)
                            {
                                // 交替位不符时重发数据
                                if (rxBuf[3] != (toggleBit ? 8 : 0))
                                {
                                    pingTime = TimeUtil.GetTickCount() - 3000;
                                    state = stateReq;
                                    dataSent = false;
                                }
                                busy = false;
                            }
                            // data indicate
                            else if (rxBuf[0] == 3)
                            {
                                // Big-endian size; bytes 0x04 0xB0 give 1200, and anything over
                                // the 8192-short rxBuf is rejected before chunk fetching starts at
                                // offset 0.
                                recvSize = rxBuf[1] * 256 + rxBuf[2];
                                if (recvSize > rxBuf.length)
                                {
                                    return errProtocol;
                                }
                                pingTime = TimeUtil.GetTickCount() - 3000;
                                state = stateDown;
                                recvOffset = 0;
                                busy = false;
                            }
                            else
                            {
                                busy = false;
                            }
                        }
                        else if (state == stateResp)
                        {
                            // acknowledge
                            if (rxBuf[0] == 2)
                            {
                                busyTime = start;
                                state = stateResp;
                                busy = true;
                            }
                            // data indicate
                            else if (rxBuf[0] == 3)
                            {
                                recvSize = rxBuf[1] * 256 + rxBuf[2];
                                if (recvSize > rxBuf.length)
                                {
                                    return errProtocol;
                                }
                                pingTime = TimeUtil.GetTickCount() - 3000;
                                state = stateDown;
                                recvOffset = 0;
                                busy = false;
                            }
                            else
                            {
                                busy = false;
                            }
                        }
                        else
                        {
                            busy = false;
                        }
                        break;
                    case 0x84: // 完整的响应数据
                        // A whole response in one frame is accepted only while awaiting or
                        // fetching the response; otherwise it is ignored.
                        if (frameLen < 2)
                        {
                            return errProtocol;
                        }

                        if (stateResp == state || stateDown == state)
                        {
                            System.arraycopy(rxBuf, 0, recv, 0, frameLen);
                            recvLen[0] = frameLen;
                            state = stateEnd;
                        }
                        busy = false;
                        break;
                    case 0x85: // 分段的响应数据
                        if (frameLen <= 0)
                        {
                            return errProtocol;
                        }

                        if (stateDown == state)
                        {
                            // A chunk must not pass the announced size or the recv array; with
                            // recvSize 1200, recvOffset 988 and 212 bytes it ends exactly at 1200.
                            if (frameLen > recvSize - recvOffset || recvOffset + frameLen > recv.length)
                            {
                                return errProtocol;
                            }
                            System.arraycopy(rxBuf, 0, recv, recvOffset, frameLen);
                            recvOffset += frameLen;
                            if (recvOffset == recvSize)
                            {
                                recvLen[0] = recvSize;
                                state = stateEnd;
                            }
                            else
                            {
                                // More chunks remain, so backdating pingTime makes the next pass
                                // request the next chunk at once.
                                pingTime = TimeUtil.GetTickCount() - 3000;
                            }
                        }
                        busy = false;
                        break;
                    case 0x86:
                        // Only in the ping or handshake phases does it force an immediate ping and
                        // stay in the handshake phase.
                        if (state == statePing || state == stateUp)
                        {
                            pingTime = TimeUtil.GetTickCount() - 3000;
                            state = stateUp;
                        }
                        busy = false;
                        break;
                    default:
                        busy = false;
                        break;
                }
                // Frames still queued after completion are left and discarded by clearQueue at the
                // start of the next call.
                if (state >= stateEnd) {
                  break;
                }
            }

            if (state >= stateEnd) {
              break;
            }
        }

        // Success only when the state machine reached the done phase.
        if (state >= stateEnd)
        {
            if (state >= stateEnd)
            {
                retCode = 0;
            }
        }
        return retCode;
    }

    // 清空缓冲区
    private void clearQueue()
    {
        // Drops pending frames by catching readIndex up and drains leftover wake-up permits, so
        // stale replies are not read as answers to a new request.
        acquireLock(mutex);
        readIndex = writeIndex;
        while (dataReady.tryAcquire())
        {}
        mutex.release();
    }

    // 待处理的数据个数（即：帧个数）
    private int pendingCount()
    {
        acquireLock(mutex);
        // At most 15, since enqueueSlot drops the oldest frame beyond that.
        int pending = writeIndex - readIndex;
        mutex.release();
        return pending;
    }


    // 流解析的过程；
    // 解析成功的数据将被插入缓冲区——slot
    private void parseStream(short[] bytes, int len)
    {
        short b;
        int i = 0;
        while (i < len)
        {
            switch (syncState)
            {
                case stateNone:
                    // Skip bytes until 0xFF; i has already moved past the 0xFF when the loop
                    // breaks.
                    while (i < len)
                    {
                        if (bytes[i++] == 0xFF)
                        {
                            syncState = stateSync;
                            break;
                        }
                    }
                    break;
                case stateSync:
                    // A repeated 0xFF keeps the sync state, so FF FF AA still syncs; any other
                    // byte restarts the search.
                    b = bytes[i];
                    if (b == 0xAA)
                    {
                        syncState = stateLenHigh;
                    }
                    else if (b != 0xFF)
                    {
                        syncState = stateNone;
                    }
                    else
                    {
                        syncState = stateSync;
                    }
                    i++;
                    break;
                case stateLenHigh:
                    frame[0] = bytes[i++];
                    syncState = stateLenLow;
                    break;
                case stateLenLow:
                    frame[1] = bytes[i++];
                    syncState = stateLenHighInv;
                    break;
                case stateLenHighInv:
                    frame[2] = bytes[i++]; // 长度高字节的反码
                    syncState = stateLenLowInv;
                    break;
                case stateLenLowInv:
                    frame[3] = bytes[i++]; // 长度低字节的反码
                    // Each length byte must equal the inverse of its partner; 00 05 FF FA passes,
                    // while 00 05 FF FB restarts the search.
                    if (frame[0] == (~frame[2] & 0xFF) && frame[1] == (~frame[3] & 0xFF))
                    {
                        payloadLen = frame[0] * 256 + frame[1];
                        // Fewer than 3 cannot hold a command byte and two CRC bytes.
                        if (payloadLen >= 3)
                        {
                            payloadLen -= 2;
                            // Limit 8192 - 9 = 8183 so the four header bytes, command, data and
                            // two CRC bytes fit in frame.
                            if (payloadLen <= maxLen - headerLen)
                            {
                                framePos = 4;
                                syncState = statePayload;
                            }
                            else
                            {
                                syncState = stateNone;
                            }
                        }
                        else
                        {
                            syncState = stateNone;
                        }
                    }
                    else
                    {
                        syncState = stateNone;
                    }
                    break;
                case statePayload:
                    // Copy as much of this read as the frame still needs; the rest of the read is
                    // parsed as further frames.
                    int copy = (len - i);
                    if (copy > (payloadLen + 4 - framePos))
                    {
                        copy = (int) (payloadLen + 4 - framePos);
                    }
                    System.arraycopy(bytes,i, frame, (int) framePos, copy);
                    i += copy;
                    framePos += copy;
                    if (framePos == payloadLen + 4)
                    {
                        syncState = stateCrcHigh;
                    }
                    break;
                case stateCrcHigh:
                    b = bytes[i++];                      // CRC高字节
                    // The CRC bytes follow directly after the command and data.
                    frame[(int) (payloadLen + 4)] = b;
                    syncState = stateCrcLow;
                    break;
                case stateCrcLow:
                    b = bytes[i++];                      // CRC低字节
                    frame[(int) (payloadLen + 4 + 1)] = b;
                    syncState = stateNone;
                    // The check runs over the length bytes through the CRC, the same span
                    // buildFrame covered plus the CRC, so a matching frame gives 0.
                    int expectedCrc = crc16(frame, 0, (int) (payloadLen + 6));
                    if (expectedCrc == 0)
                    {
                        enqueueSlot(frame, (int) payloadLen);
                    }
                    break;
                default:
                    syncState = stateNone;
                    i++;
                    break;
            }
        }
    }

    public FrameProtocol(InputStream _in, OutputStream _out ){
        // The streams are used as given; receiveData reads from _in and sendBytes writes to _out.
        inputStream = _in;
        outputStream = _out;
    }

    /**
     * Blocks until the reply arrives, the 9 s silence limit passes, retries run out or cancel is
     * called; returns 0 with recvLen[0] set on success.
     */
    public final int exchange(byte[] send, int sendLen, byte[] recv, int[] recvLen) {
        int result;
        // With no caller buffer the reply lands in an internal array that the caller does not see.
        if (recv == null) {
            recv = this.defaultOutBuf;
            recvLen = this.defaultOutLen;
            recvLen[0] = recv.length;
        }
        // 有需要则重置reset
        if (resetPending) {
            this.handshakeDone = false;
            resetPending = false;
        }
        int i;

        this.cancelled = 0;
        // An empty request is sent as the single byte 0xA4.
        if (sendLen == 0) {
            this.sendFrame[0] = 0xA4;
            result = this.waitResponse(this.sendFrame, 1, this.recvPayload, recvLen);
        } else {
            // Bytes widened to 0..255 shorts, as buildFrame and crc16 expect.
            for (i = 0; i < sendLen; ++i) {
                this.sendFrame[i] = (short)(send[i] & 0xFF);
            }
            result = this.waitResponse(this.sendFrame, sendLen, this.recvPayload, recvLen);
        }
        // Any failure forces a fresh handshake next time; a reply longer than recv gives a
        // separate error and leaves recv untouched.
        if (result != 0) {
            this.handshakeDone = false;
        } else if (recvLen[0] > recv.length) {
            // 响应超出调用方缓冲区
            result = -530574077;
        } else {
            // Only recvLen[0] bytes are copied; the rest of recv keeps its old contents.
            for (i = 0; i < recvLen[0]; ++i) {
                recv[i] = (byte)(this.recvPayload[i] & 0xFF);
            }
        }
        return result;
    }

    /**
     * Takes effect at the start of the next exchange, which then begins with pings.
     */
    public final void requestReset() {
        this.resetPending = true;
    }

    /**
     * Stops a running exchange and also forces the next exchange to handshake again.
     */
    public final void cancel() {
        this.cancelled = 1;
        this.resetPending = true;
    }

    /**
     * Reads once, blocking as the stream does; it must be called repeatedly on a thread other than
     * the one in exchange for replies to arrive.
     */
    public final void receiveData() throws IOException {
        int  recvlen = inputStream.read(recvBuf);
        // End of stream is reported as EOFException so the reading loop can stop.
        if (recvlen < 0) {
            throw new EOFException();
        }
        if(recvlen > recvBuf.length){
            LogUtil.e(TAG,  "recvbuf: "+recvBuf.length+" recvlen: "+ recvlen);
            return;
        }
        logHex("recv: ",recvBuf,recvlen);
        // Mask to 0..255 so bytes such as 0xFF compare equal to the parser's int constants.
        for (int j = 0; j < recvlen; j++) {
            recvShorts[j] = (short)(recvBuf[j] & 0xFF);
        }
        parseStream(recvShorts, recvlen);
    }
}
