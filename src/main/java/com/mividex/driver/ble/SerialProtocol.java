/*
 * Runs a framed request/response exchange with a key over a SerialPort. transceive turns a byte
 * command into unsigned shorts, and exchangeFrames drives a staged loop that sends the command,
 * polls the key's status and pulls the response back in chunks. parseIncoming turns raw reads into
 * CRC-checked frames, queued in a 16-slot ring that dequeueFrame empties. Every frame is FF AA, a
 * 16-bit length and its bitwise complement, an op code with payload, and a CRC-16 (polynomial
 * 0x8005) over everything after the two sync bytes. All state is static and shared: transceive is
 * synchronized on the class, bufferLock guards the ring indices, and frameAvailable lets loops
 * wait in 10 ms steps for new frames.
 */
package com.mividex.driver.ble;

import android.os.SystemClock;

import com.mividex.driver.util.LogUtil;
import com.mividex.driver.util.StatisticUtil;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SerialProtocol {
    private static final String TAG = SerialProtocol.class.getSimpleName();
    
    // Operation codes sent to the key
    private static final short OP_SEND_APDU = 0;
    private static final short OP_REQUEST_STATUS = 1;
    private static final short OP_REQUEST_RESPOND = 2;
    private static final short OP_CONTINUE_STATUS = 4;
    private static final short OP_SEND_APDU2 = 8;
    
    // Operation codes received from the key
    private static final short OP_ACK = 128;
    private static final short OP_NAK = 129;
    private static final short OP_BUSY = 130;
    private static final short OP_STATUS = 131;
    private static final short OP_RESPONDLEN = 132;
    private static final short OP_RESPOND = 133;
    private static final short OP_VERSION = 134;
    
    /**
     * Resend budget: the counter is post-incremented and compared with this value, so six timed
     * sends pass and the seventh attempt ends the exchange with an error.
     */
    private static final int SERIAL_RESEND = 5;
    
    /**
     * Current link, replaced through setDevice; while it is null, reads return nothing and every
     * write fails.
     */
    static SerialPort device = null;
    /**
     * Session id last seen by transceive; a change, or an id of 0, makes the next exchange forget
     * the alternation state and the name acknowledgement.
     */
    static long lastDeviceStamp = 0;
    /**
     * Set by the parser when a valid frame whose first data element is 0x90 arrives; transceive
     * sends the local name while this is false.
     */
    static boolean ackReceived = false;
    
    /**
     * Released once per enqueued frame and drained by resetSession; waits on it last only 10 ms,
     * so a leftover permit shortens a single wait.
     */
    static final Semaphore frameAvailable = new Semaphore(0);
    /**
     * Binary lock over readIndex, writeIndex and the per-slot frame arrays.
     */
    static final Semaphore bufferLock = new Semaphore(1);
    /**
     * Ever-growing counters: writeIndex - readIndex is the number of queued frames, and index %
     * frameCapacity picks the slot.
     */
    static int readIndex = 0;
    static int writeIndex = 0;
    
    /**
     * Ring of 16 slots, each 0x2000 shorts wide in frameData; the parser keeps at most 15 frames
     * queued and drops the oldest.
     */
    static final int frameCapacity = 0x10;
    static final int frameSize = 0x2000; 
    
    /**
     * Per slot: arrival time from elapsedRealtime, stored length (op code plus payload), and the
     * data at slot * frameSize.
     */
    static long[] frameTimes = new long[frameCapacity];
    static int[] frameLengths = new int[frameCapacity];
    static short[] frameData = new short[frameCapacity * frameSize];
    
    static byte[] readBuffer = new byte[4096];     
    /**
     * Parser state persists across calls, so a frame split over several reads is reassembled;
     * frameOffset counts elements already in frameBuffer, and frameLength counts op code plus
     * payload.
     */
    static int rxState = 0;
    static long frameOffset = 0;
    static long frameLength = 0;
    
    /**
     * Frame under assembly: the four length bytes at 0-3, op code and payload from 4, then the two
     * CRC bytes.
     */
    static short[] frameBuffer = new short[0x2000];
    /**
     * rawBytes is the latest read as unsigned values; byteScratch is the byte copy handed to
     * device.write.
     */
    static short[] rawBytes = new short[0x2000];
    static byte[] byteScratch = new byte[0x2000];
    
    /**
     * When keyOpReceived is true the next exchange flips keyLastApduOp and sends at once;
     * keyLastApduOp true means the command goes out as OP_SEND_APDU2.
     */
    static volatile boolean keyOpReceived = false;      
    static volatile boolean keyLastApduOp = false;      
    
    /**
     * Four-byte payload of a chunk request: offset and length, each big-endian.
     */
    static short[] statusFrame = new short[0x40];
    /**
     * Outgoing frame buffer shared by every request built in exchangeFrames.
     */
    static short[] statusRequest = new short[0x2000];
    /**
     * Payload of the frame being handled; its 0x1000 length also caps the response length accepted
     * from a status frame.
     */
    static short[] recvBuffer = new short[0x1000];
    /**
     * Single-element out-parameters filled by dequeueFrame.
     */
    static short[] eventCode = new short[] { 0 };
    static long[] eventTime = new long[] { 0 };
    static int[] eventLength = new int[] { 0 };
        
    /**
     * The command as unsigned shorts, and the assembled response.
     */
    static short[] commandBuffer = new short[0x2000];
    static short[] responseBuffer = new short[0x2000];
    
    private static int min(int a, int b) {
	    return (a <= b ? a : b);
    }
    
    /**
     * Builds the frame in place and returns its size, or returns 0 without touching frame when
     * maxFrameLen is too small. The length field counts op code, payload and two CRC bytes.
     * Example: an empty status request is FF AA 00 03 FF FC 01 plus two CRC bytes, 9 in all.
     */
    private static int buildFrame(short command, short[] payload, int payloadLen, short[] frame, int maxFrameLen) {
	    int headerLength = payloadLen + 3;
	    int totalLength = payloadLen + 9;
	    
	    if (maxFrameLen < totalLength)
		    return 0;
		    
	    frame[0] = 0xFF;
	    frame[1] = 0xAA;
	    int lenHigh = headerLength >> 8;
	    frame[2] = (short) lenHigh;
	    frame[3] = (short)(headerLength & 0xFF);
	    frame[4] = (short)((~lenHigh) & 0xFF);
	    frame[5] = (short)((~headerLength) & 0xFF);
	    frame[6] = command;
	    
	    if(payloadLen > 0)
		    System.arraycopy(payload, 0, frame, 7, payloadLen);
	    
	    int checksumPos = 7 + payloadLen;
	    // The CRC runs from frame[2] through the last payload element; the parser re-checks
	    // exactly that span together with the two CRC bytes.
	    int crc = crc16(frame, 2, checksumPos - 2);
	    frame[checksumPos + 0] = (short)(crc >> 8);
	    frame[checksumPos + 1] = (short)(crc & 0xFF);
	    return totalLength;
    }
    
    /**
     * Sends inLen bytes, or the single command 0xA4 when inLen is 0, and copies the response into
     * outBuffer with its length in outLenRef[0]. Returns 0 or a negative code from exchangeFrames.
     * A response longer than outBuffer gives its own code and copies nothing. If either reference
     * is null and the response fits, nothing is copied and 0 is still returned.
     */
    public synchronized static int transceive(byte[] inBuffer, int inLen, byte[] outBuffer, int[] outLenRef) {
	    // Holds the response length after a successful exchange; it starts at responseBuffer's
	    // size.
	    int outputCapacity[] = new int[] { responseBuffer.length };
	    
	    // A new session id, or an id of 0, resets the alternation flag and the name
	    // acknowledgement so both are learned again.
	    if(device != null && (lastDeviceStamp != device.getSessionId() || device.getSessionId() == 0)) {
		    lastDeviceStamp = device.getSessionId();
		    keyOpReceived = false;
		    ackReceived = false;
	    }
	    
	    // Drains pending input first, so an acknowledgement already waiting sets ackReceived
	    // before the name is resent.
	    SerialProtocol.parseIncoming();
	    if (!SerialProtocol.ackReceived) {
		    SerialProtocol.sendLocalName();
	    }
	    
	    int ret;
	    // Statistics are recorded only for non-empty commands.
	    if(inLen == 0) {
		    commandBuffer[0] = 0xA4;
		    ret = SerialProtocol.exchangeFrames(commandBuffer, 1, responseBuffer, outputCapacity);
	    } else {
		    for(int i = 0; i < inLen; i++) {
			    // Masking keeps bytes 0x80-0xFF as 128-255 instead of negative shorts.
			    commandBuffer[i] = (short)(inBuffer[i] & 0xFF);
		    }
		    
		    ret = SerialProtocol.exchangeFrames(commandBuffer, inLen, responseBuffer, outputCapacity);
		    if(ret == 0) {
			    StatisticUtil.addSendLen(inLen);
			    StatisticUtil.addRecvLen(outputCapacity[0]);
		    }
	    }
	    
	    if(ret != 0) {
		    // After any failure the next call probes the key's status again instead of assuming
		    // the alternation.
		    keyOpReceived = false;
	    } else {
		    if(outBuffer != null && outLenRef != null && outBuffer.length >= outputCapacity[0]) {
			    outLenRef[0] = outputCapacity[0];
			    for(int i = 0; i < outputCapacity[0]; i++) {
				    int val = responseBuffer[i] & 0xFF;
				    outBuffer[i] = (byte) val;
			    }
		    } else if(outBuffer != null && outBuffer.length < outputCapacity[0]) {
			    ret = -530574077;
		    }
	    }
	    return ret;
    }
    
    /**
     * Narrows each short to its low byte and writes length bytes. Returns -1 if there is no device
     * or the write reports failure, otherwise 0. length must stay within byteScratch's 0x2000.
     */
    private static int writeFrame(short[] frame, int length) {
	    boolean success = false;
	    for(int i = 0; i < length; i++) {
		    byteScratch[i] = (byte) frame[i];
	    }
	    if (device != null)
		    success = device.write(byteScratch, length);
	    if(!success)
		    return -1;
	    
	    return 0;
    }
    
    /**
     * Bitwise CRC-16 with polynomial 0x8005, zero start and most significant bit first; it reads
     * only the low eight bits of each element. Shifting first and then xoring again for a set data
     * bit equals one xor when the old top bit and the data bit differ. Bits pushed above bit 15
     * never flow back down, so the final mask suffices. Nothing is reflected or xored at the end,
     * so data followed by its big-endian CRC gives 0.
     */
    private static int crc16(short[] data, int offset, int length) {
	    int crc = 0;
	    while(length-- > 0) {
		    for(short bit = 0x80; bit != 0; bit = (short)(bit >> 1)) {
			    if((crc & 0x8000) != 0) {
				    crc = crc << 1 ^ 0x8005;
			    } else {
				    crc <<= 1;
			    }
			    if((data[offset] & bit) != 0) {
				    crc ^= 0x8005;
			    }        			
		    }
		    offset++;
	    }
    	
	    return crc & 0xFFFF;
    }
    
    /*
     * Core exchange logic
     */
    private static int exchangeFrames(short[] inBuffer, int inLen, short[] outBuffer, int[] outLenRef) {
	    // Stages: 0 probes with a status request each second until any frame arrives, 1 waits for
	    // a status that allows sending, 2 sends and polls, 3 waits after an ACK, 4 fetches the
	    // response in chunks, and 5 returns 0. Backdating dwLastSendTime by 5000 and setting
	    // bFakeTimeOut make the next pass resend at once. bFakeTimeOut lasts only from one pass's
	    // receive phase to the next pass's send phase.
	    long dwTime = SystemClock.elapsedRealtime();
	    long dwLastRecvTime = 0;
	    long dwLastSendTime = 0;
	    long dwLastBusyTime = 0;
	    long dwLastActiveTime = 0;
	    long dwLastActiveTime2 = 0;
	    
	    long dwSendReqLen = 0;
	    
	    int nResendCount = 0;
	    int nRequestRespondLen = 0;
	    int nKeyDataLen = 0;
	    int nOffSet = 0;
	    int nStage = 0;
	    
	    boolean bFakeTimeOut = false;
	    boolean bBusy = false;
	    boolean bCmdSend = false;
	    
	    // Discards frames queued before this exchange, so earlier replies are not taken as answers
	    // to this command.
	    SerialProtocol.resetSession();
	    dwLastRecvTime = dwTime;
	    dwLastActiveTime = dwLastRecvTime;
	    dwLastActiveTime2 = dwLastRecvTime;
	    // Backdated so the first stage 0 probe goes out on the first pass.
	    dwLastSendTime = dwLastRecvTime - 50000;
	    
	    // With the alternation known, flip to the other send op code and go straight to sending;
	    // otherwise probe first and learn it from the key's status.
	    if(keyOpReceived) {
		    keyLastApduOp = !keyLastApduOp;
		    nStage = 2; // Jump directly to Send
	    } else {
		    LogUtil.i(TAG, "g_bGotKeyLastAPDUOP: " + keyOpReceived);
		    SerialProtocol.resetSession();
		    nStage = 0; // Start with Test Comm
	    }
	    
	    while(true) {
		    // Checked on every pass, so a dropped link ends the exchange without waiting out the
		    // timeouts.
		    if(isDisconnected()) {
			    LogUtil.i(TAG, "Log: IsDisconnectOrError()");
			    return -530573567;
		    }
		    
		    dwTime = SystemClock.elapsedRealtime();
		    int nFrameLength = 0;
		    // Timeout grows with the length of the last sent data
		    long dwTimeout = dwSendReqLen + 5000;
		    
		    // No frame at all for three timeouts ends the exchange: 15000 ms while polling, or
		    // 15327 ms after sending a 109-byte frame (timeout 5109).
		    if(dwTime - dwLastRecvTime >= dwTimeout * 3) {
			    LogUtil.i(TAG, "dwTime: " + dwTime 
			            + ", dwLastRecvTime: " + dwLastRecvTime
			            + ", dwLastSendTime" + dwLastSendTime
			            + ", dwLastBusyTime" + dwLastBusyTime
			            + "dwLastActivetime" + dwLastActiveTime
			            + ", dwLastActivetime2:" + dwLastActiveTime2);
			    return -530573567;
		    } else {                
			    // Test communication: request status at most once a second
			    if(nStage == 0 && (dwTime - dwLastSendTime) >= 1000) {
				    LogUtil.i(TAG, "Log: nStage == STAGE_TESTCOMM && (dwTime-dwLastSendTime) >= 1000");
				    nFrameLength = SerialProtocol.buildFrame(OP_REQUEST_STATUS, null, 0, statusRequest, statusRequest.length);
				    
				    if(SerialProtocol.writeFrame(statusRequest, nFrameLength) != 0) {
					    LogUtil.i(TAG, "Log: nStage == STAGE_TESTCOMM && (dwTime-dwLastSendTime) >= 1000 and OP_REQUEST_STATUS");
					    return -530573567;
				    }
				    
				    dwLastSendTime = SystemClock.elapsedRealtime();
			    } else if(bBusy && (dwTime - dwLastBusyTime) <= 3000) {
				    // busy => do nothing
			    } else if(bBusy && (dwTime - dwLastBusyTime) > 3000) {
				    bBusy = false;
			    } else {                        
				    // A resend happens on a real timeout or when the receive phase asked for one;
				    // either way it counts toward SERIAL_RESEND.
				    if(bFakeTimeOut || (dwTime - dwLastSendTime) >= dwTimeout) {
					    LogUtil.i(TAG, "Log:\u8d85\u65f6SERIAL_TIMEOUT\u540e\u91cd\u53d1");
					    if(nResendCount++ > SERIAL_RESEND) {
						    String logStr = String.format("Send time exceed %d\r\n", SERIAL_RESEND);
						    LogUtil.i("serial protocol", logStr);
						    return -530573567;
					    }
					    
					    // What a resend transmits depends on the stage.
					    switch(nStage) {
					    case 1: // STAGE_NONE
						    LogUtil.e(TAG, "Log: STAGE_NONE");
						    nFrameLength = SerialProtocol.buildFrame(OP_REQUEST_STATUS, null, 0, statusRequest, statusRequest.length);
						    LogUtil.i(TAG, "nStage==STAGE_NONE, OP_REQUEST_STATUS, " + SystemClock.elapsedRealtime());
						    if(SerialProtocol.writeFrame(statusRequest, nFrameLength) != 0) {
							    return -530573567;
						    }                                        
						    dwLastSendTime = SystemClock.elapsedRealtime();
						    dwSendReqLen = 0;
						    break;
					    case 2: // STAGE_SEND
						    // Once the command has gone out, later timeouts only poll status; the
						    // command itself is sent again only after a status reply clears
						    // bCmdSend.
						    if(bCmdSend) {
							    // Restarts the parser's sync search, so a half-received frame is
							    // dropped before polling.
							    rxState = 0;
							    nFrameLength = SerialProtocol.buildFrame(OP_REQUEST_STATUS, null, 0, statusRequest, statusRequest.length);
							    LogUtil.e(TAG, "bCmdSend, OP_REQUEST_STATUS, " + SystemClock.elapsedRealtime());
							    dwSendReqLen = 0;
						    } else {
							    // Uses the op code opposite to the one the key last reported;
							    // dwSendReqLen then stretches the timeout by the frame length.
							    short command = keyLastApduOp ? OP_SEND_APDU2 : OP_SEND_APDU;
							    nFrameLength = SerialProtocol.buildFrame(command, inBuffer, inLen, statusRequest, statusRequest.length);
							    dwSendReqLen = nFrameLength;
						    }
						    
						    LogUtil.i(TAG, "Log: STAGE_SEND, SerialSendData("
						            + (bCmdSend ? "OP_REQUEST_STATUS" 
						            : (keyLastApduOp ? "OP_SEND_APDU2" : "OP_SEND_APDU")) + ") ");
						    
						    if(SerialProtocol.writeFrame(statusRequest, nFrameLength) != 0) {
							    LogUtil.i(TAG, "Log: STAGE_SEND, SerialSendData("
							            + (bCmdSend ? "OP_REQUEST_STATUS" 
							            : (keyLastApduOp ? "OP_SEND_APDU2" : "OP_SEND_APDU")) + ") != 0"); 
							    return -530573567;
						    }
						    
						    dwLastSendTime = SystemClock.elapsedRealtime();
						    bCmdSend = true;
						    break;
					    case 4: // STAGE_RECVLEN
						    LogUtil.i(TAG, "Log: STAGE_RECVLEN");
						    // A forced chunk request refunds its attempt, so fetching a long
						    // response does not use up the resend budget.
						    if(bFakeTimeOut) {
							    if(nResendCount > 0)
								    nResendCount--;
							    
							    // Example for a 600-byte response: offsets 0, 258 and 515 request
							    // 258, 257 and 85 bytes.
							    nRequestRespondLen = SerialProtocol.calcChunkSize(nOffSet, nKeyDataLen);
							    statusFrame[0] = (short)(nOffSet >> 8);
							    statusFrame[1] = (short)(nOffSet & 0xFF);
							    statusFrame[2] = (short)(nRequestRespondLen >> 8);
							    statusFrame[3] = (short)(nRequestRespondLen & 0xFF);
							    
							    nFrameLength = SerialProtocol.buildFrame(OP_REQUEST_RESPOND, statusFrame, 4, statusRequest, statusRequest.length);
							    if(SerialProtocol.writeFrame(statusRequest, nFrameLength) != 0) {
								    return -530573567;
							    }
							    dwLastSendTime = SystemClock.elapsedRealtime();
						    } else {
							    String logStr = String.format("fetch respond time out@%d", SystemClock.elapsedRealtime());
							    LogUtil.i(logStr);
							    rxState = 0;
							    nFrameLength = SerialProtocol.buildFrame(OP_REQUEST_STATUS, null, 0, statusRequest, statusRequest.length);
							    LogUtil.e(TAG, "!bFakeTimeout, OP_REQUEST_STATUS, " + SystemClock.elapsedRealtime());
							    if(SerialProtocol.writeFrame(statusRequest, nFrameLength) != 0) {
								    return -530573567;
							    }
							    dwLastSendTime = SystemClock.elapsedRealtime();
							    nStage = 3;
						    }
						    dwSendReqLen = 0;
						    break;
					    // Reached in stage 3: polls status, then waits up to 500 rounds of 10 ms
					    // for any frame and leaves early on a disconnect.
					    default: // None/Test
						    String NopStr = String.format("nop, request status@%d\r\n", SystemClock.elapsedRealtime());
						    LogUtil.i("serial protocol", NopStr);
						    rxState = 0;
						    nFrameLength = SerialProtocol.buildFrame(OP_REQUEST_STATUS, null, 0, statusRequest, statusRequest.length);
						    LogUtil.e(TAG, "nStage==default, OP_REQUEST_STATUS, " + SystemClock.elapsedRealtime());
						    if(SerialProtocol.writeFrame(statusRequest, nFrameLength) != 0) {
							    return -530573567;
						    }
						    dwLastSendTime = SystemClock.elapsedRealtime();
						    for (int i=0;i<500;i++) {
						        acquireTimed(frameAvailable);
                                if (parseIncoming()>0)
                                    break;
                                if (isDisconnected()) {
                                    return -530573567;
                                }
						    }
						    dwSendReqLen = 0;
						    break;
					    }
				    }
			    }                
		    }
		    
		    dwLastActiveTime = SystemClock.elapsedRealtime();
		    
		    // If nothing is queued, wait up to 10 ms for the parser to signal a frame; this paces
		    // the loop.
		    int nLen = SerialProtocol.parseIncoming();
		    if(nLen <= 0) {
			    acquireTimed(frameAvailable);
		    }
		    
		    dwLastActiveTime2 = SystemClock.elapsedRealtime();
		    
		    // Cleared here, so a resend requested below is honoured on the next pass only.
		    bFakeTimeOut = false;
		    // Handles every queued frame before the next send decision, stopping early once the
		    // response is complete.
		    while(true) {
			    if(SerialProtocol.parseIncoming() <= 0) {
				    break;
			    }
    			
			    SerialProtocol.dequeueFrame(eventCode, eventTime, eventLength, recvBuffer);
			    short opCode = eventCode[0];
			    dwLastRecvTime = eventTime[0];
			    int nRecvLen = eventLength[0];
			    
			    String logStr = String.format("Recv event %X, %dB, %d @%d\r\n", opCode, nRecvLen, dwLastRecvTime, SystemClock.elapsedRealtime());
			    LogUtil.i("Event", logStr);
    			
			    // Any frame shows the link works, so probing ends.
			    if(nStage == 0) {
				    nStage = 1;
			    }
    			
			    switch(opCode) {
			    // A version frame while probing or waiting makes the next pass send a status
			    // request at once.
			    case OP_VERSION:
				    if(nStage != 0 && nStage != 1) {
					    bBusy = false;
					    break;
				    }
				    
				    dwLastSendTime = SystemClock.elapsedRealtime() - 5000;
				    LogUtil.i(TAG, "OP_VERSION && nStage == STAGE_TESTCOMM || nStage == STAGE_NONE, bFakeTimeOut: true");
				    nStage = 1;
				    bFakeTimeOut = true;
				    bBusy = false;                                    
				    break;
			    case OP_STATUS:
				    // The status payload has four elements: state, response length high and low,
				    // and the op code the key last received. State 0 is an error.
				    if (nRecvLen != 4) { // Length check
					    return -530573566;
				    }
				    
				    if(recvBuffer[0] == 0) {
					    return -530573566;
				    }
				    
				    // First status of the exchange: a last op code of 0 or 0xFF selects
				    // OP_SEND_APDU2 next, OP_SEND_APDU2 selects OP_SEND_APDU, and anything else
				    // fails.
				    if(!keyOpReceived) {
					    if(recvBuffer[3] == 0 || recvBuffer[3] == 0xFF) {
						    keyOpReceived = true;
						    keyLastApduOp = true;
					    } else if (recvBuffer[3] == OP_SEND_APDU2) {
						    keyOpReceived = true;
						    keyLastApduOp = false;
					    } else {
						    return -530573566;
					    }
				    } else if(keyLastApduOp != (recvBuffer[3] == OP_SEND_APDU2)) {
					    dwLastSendTime = SystemClock.elapsedRealtime() - 5000 + 100;
					    LogUtil.e(TAG, "OP_STATUS && g_bKeyLastAPDUOP != (s_s2RecvBufferTmp[3] == OP_SEND_APDU2), bFakeTimeOut: true");
					    nStage = 2;
					    bFakeTimeOut = true;
					    bBusy = false;
					    bCmdSend = false;
					    break;
				    }
    
				    // Stage 1: state 2 keeps the key working with OP_CONTINUE_STATUS and pauses
				    // sends for up to 3000 ms, while states 1, 3 and 4 all move to sending at
				    // once.
				    if(1 == nStage) { 
					    if(recvBuffer[0] == 2) {
						    nFrameLength = SerialProtocol.buildFrame(OP_CONTINUE_STATUS, null, 0, statusRequest, statusRequest.length);
						    
						    if(SerialProtocol.writeFrame(statusRequest, nFrameLength) != 0) {
							    return -530573566;
						    }
						    
						    dwLastSendTime = SystemClock.elapsedRealtime();
						    dwLastBusyTime = dwLastRecvTime;
						    nStage = 1;
						    bBusy = true;
						    break;
					    } else if(recvBuffer[0] == 1 || recvBuffer[0] == 4) {
						    dwLastSendTime = SystemClock.elapsedRealtime() - 5000;
						    nStage = 2;
						    bFakeTimeOut = true;
						    bBusy = false;
						    LogUtil.d(TAG, "OP_STATUS && s_s2RecvBufferTmp[0] == KEY_STATUS_RECVING, bFakeTimeOut: true");
					    } else if(recvBuffer[0] == 3) {
						    dwLastSendTime = SystemClock.elapsedRealtime() - 5000;
						    nStage = 2;
						    bFakeTimeOut = true;
						    bBusy = false;
						    LogUtil.d(TAG, "OP_STATUS && s_s2RecvBufferTmp[0] == KEY_STATUS_RESPOND, bFakeTimeOut: true");
					    } else {
						    bBusy = false;
						    break;
					    }
					    break;
				    } else if(2 == nStage) {
					    if(recvBuffer[0] == 2) {
						    dwLastBusyTime = dwLastRecvTime;
						    bBusy = true;
						    break;
					    } else if(recvBuffer[0] == 1 || recvBuffer[0] == 4) {
						    if(recvBuffer[3] != (keyLastApduOp ? OP_SEND_APDU2 : OP_SEND_APDU)) {
							    dwLastSendTime = SystemClock.elapsedRealtime() - 5000;
							    LogUtil.e(TAG, "OP_STATUS && s_s2RecvBufferTmp[3] != (g_bKeyLastAPDUOP ? OP_SEND_APDU2 : OP_SEND_APDU), bFakeTimeOut: true");
							    nStage = 2;
							    bFakeTimeOut = true;
							    bBusy = false;
							    bCmdSend = false;
							    break;
						    } else {
							    bBusy = false;
							    break;
						    }
					    } else if(recvBuffer[0] == 3) {
						    nOffSet = 0;
						    // Example: bytes 0x01 0x2C give 300; any length over recvBuffer's 4096
						    // ends the exchange.
						    nKeyDataLen = recvBuffer[1] * 256 + recvBuffer[2];
						    if(nKeyDataLen > recvBuffer.length) {
							    LogUtil.e(TAG, "OP_STATUS && nKeyDataLen > s_s2RecvBufferTmp.length, bFakeTimeOut: " + bFakeTimeOut);
							    return -530573566;
						    }
						    
						    dwLastSendTime = SystemClock.elapsedRealtime() - 5000;
						    LogUtil.i(TAG, "OP_STATUS && s_s2RecvBufferTmp[0] == KEY_STATUS_RESPOND, bFakeTimeOut: " + bFakeTimeOut);
						    // Stage 4 plus the forced resend sends the first chunk request on the
						    // next pass.
						    nStage = 4;
						    bFakeTimeOut = true;
						    bBusy = false;
						    break;
					    } else {
						    bBusy = false;
						    break;
					    }
				    } else if(3 == nStage) {
					    LogUtil.i(TAG, "SendApdu getSTAGE_RECV");
					    if(recvBuffer[0] == 2) {
						    dwLastBusyTime = dwLastRecvTime;
						    bBusy = true;
						    break;
					    } else if(recvBuffer[0] == 3) {
						    nOffSet = 0;
						    nKeyDataLen = recvBuffer[1] * 256 + recvBuffer[2];
						    if(nKeyDataLen > recvBuffer.length) {
							    return -530573566;
						    }
						    dwLastSendTime = SystemClock.elapsedRealtime() - 5000;
						    nStage = 4;
						    bFakeTimeOut = true;
						    bBusy = false;
						    LogUtil.i(TAG, "OP_STATUS && s_s2RecvBufferTmp[0] == KEY_STATUS_RESPOND, bFakeTimeOut: true");
						    break;
					    } else if(recvBuffer[0] == 4) {
						    return -530573567;
					    } else {
						    bBusy = false;
						    break;
					    }
				    } else if(4 != nStage) {
					    bBusy = false;
					    break;
				    } else {
					    if(recvBuffer[0] == 4) {
						    return -530573567;
					    }
					    bBusy = false;
					    break;
				    }    						
			    // A chunk counts only in stage 4 and only if its length equals the size requested;
			    // otherwise it is ignored and the timeout recovers.
			    case OP_RESPOND:
				    if(nRecvLen <= 0) {
					    return -530573566;
				    }
				    if(4 != nStage) {
					    bBusy = false;
					    break;
				    }
				    
				    if(nRequestRespondLen != nRecvLen) {
					    LogUtil.e(TAG, "OP_RESPOND && nRequestRespondLen != nRecvLen, bFakeTimeOut: " + bFakeTimeOut);
					    bBusy = false;
					    break;
				    }
				    
				    // Chunks land in order at nOffSet. The final one sets the response length and
				    // ends the exchange; any other triggers the next request at once.
				    System.arraycopy(recvBuffer, 0, outBuffer, nOffSet, nRequestRespondLen);
				    nOffSet += nRequestRespondLen;
				    if(nOffSet > nKeyDataLen) {
					    return -530573566;
				    }
				    
				    if(nOffSet == nKeyDataLen) {
					    outLenRef[0] = nKeyDataLen; 
					    nStage = 5;
					    bBusy = false;
					    break;
				    }
				    
				    dwLastSendTime = SystemClock.elapsedRealtime() - 5000;
				    nStage = 4;
				    bFakeTimeOut = true;
				    bBusy = false;
				    LogUtil.i(TAG, "OP_RESPOND && STAGE_RECVLEN == nStage, bFakeTimeOut: true");
				    break;
			    // The whole response in one frame, accepted in stage 3 or 4.
			    case OP_RESPONDLEN:
				    if(nRecvLen < 2) {
					    return -530573566;
				    }
				    if(3 == nStage || 4 == nStage) {
					    System.arraycopy(recvBuffer, 0, outBuffer, 0, nRecvLen);
					    outLenRef[0] = nRecvLen;
					    nStage = 5;
					    bBusy = false;
					    break;
				    }
				    
				    bBusy = false;
				    break;
			    // NAK: on the next pass, resend whatever the current stage sends.
			    case OP_NAK:
				    LogUtil.d(TAG, "get nak");
				    dwLastSendTime = SystemClock.elapsedRealtime() - 5000;
				    bFakeTimeOut = true;
				    bBusy = false;
				    break;
			    case OP_ACK:
				    // An ACK of the command moves on to waiting for the response.
				    if(nStage == 2) {
					    nStage = 3;
				    }
				    LogUtil.d(TAG, "SendApdu get ack");
				    bBusy = false;
				    break;
			    case OP_BUSY:
				    // In stage 1 the key is asked to continue. From stage 3 on the resend budget
				    // is refilled. Any payload goes to PacketListener as a copy, and sends pause
				    // for up to 3000 ms from the frame's arrival.
				    if(1 == nStage) {
					    nFrameLength = SerialProtocol.buildFrame(OP_CONTINUE_STATUS, null, 0, statusRequest, statusRequest.length);
					    if(SerialProtocol.writeFrame(statusRequest, nFrameLength) != 0) {
						    return -530573566;
					    }
					    dwLastSendTime = SystemClock.elapsedRealtime();
					    nStage = 1;
				    }
				    if(3 <= nStage) {
					    nResendCount = 0;
				    }
				    if(nRecvLen > 0) {
					    short[] recvBufferTmp = new short[nRecvLen];
					    System.arraycopy(recvBuffer, 0, recvBufferTmp, 0, nRecvLen);
					    PacketListener.onBusyData(recvBufferTmp);						
					    LogUtil.e("busy wating1");
				    }
				    LogUtil.e("busy wating");
				    dwLastBusyTime = dwLastRecvTime;
				    bBusy = true;
				    break;                          
			    default:
				    bBusy = false;
				    break;
			    }
			    
			    if(nStage >= 5) {
				    break;
			    }
		    }
		    
		    if(nStage >= 5) {
			    break;
		    }
	    }
	    
	    return 0;
    }
    
    /**
     * The op code goes to opCodeHolder[0]. With nothing
     * queued, or with a frame too long for dataHolder, code 0xFF and length 0 remain, which
     * exchangeFrames handles in its default case. Otherwise it returns the stored length including
     * the op code.
     */
    private static int dequeueFrame(short[] opCodeHolder, long[] frameTimeHolder, int[] frameLenHolder, short[] dataHolder) {
	    int index;
	    frameLenHolder[0] = 0;
	    opCodeHolder[0] = 0xFF;
	    
	    // Pulls in fresh bytes first, so a frame arriving now can be returned.
	    parseIncoming();
	    
	    acquireBlocking(bufferLock);
	    
	    index = readIndex % frameCapacity;
	    if(writeIndex <= readIndex) {
		    bufferLock.release();
		    return 0;
	    }
	    
	    frameTimeHolder[0] = frameTimes[index];
	    // The first stored element is the operation code, the rest is data
	    int len = frameLengths[index];
	    if(len - 1 > dataHolder.length) {
		    // Frame does not fit the data holder: drop it
		    readIndex++;
		    bufferLock.release();
		    return 0;
	    }
	    frameLenHolder[0] = len - 1;
	    
	    if(len > 0) {
		    opCodeHolder[0] = frameData[index * frameSize];
	    }
	    
	    if(len > 1) {
		    System.arraycopy(frameData, (index * frameSize + 1), dataHolder, 0, len - 1);
	    }
	    
	    readIndex++;
	    bufferLock.release();
	    
	    return len;
    }
    
    /**
     * The argument must be a SerialPort, or the cast throws ClassCastException. Resetting the
     * session stamp, the alternation flag and the parser makes the next exchange probe the key and
     * restart frame sync.
     */
    public static void setDevice(Object serialDevice) {
	    device = (SerialPort) serialDevice;
	    lastDeviceStamp = 0;
	    keyOpReceived = false;
	    rxState = 0;
    }
    
    /**
     * With no device this reports connected; the first write then fails, which ends the exchange
     * instead.
     */
    private static boolean isDisconnected() {
	    if (device==null)
		    return false;
	    return device.isDisconnectOrError();
    }
    
    /*
     * Semaphore Helpers
     */
    private static boolean acquireTimed(Semaphore semaphore) {
	    // Waits at most 10 ms and returns false on timeout or interruption, so callers simply loop
	    // again.
	    try {
		    return semaphore.tryAcquire(10, TimeUnit.MILLISECONDS);
	    } catch (InterruptedException e) {
		    e.printStackTrace();
		    return false;
	    }
    }

    /**
     * Chunk sizes shrink by one per chunk, starting at 0x102 (258). The loop adds up the sizes of
     * chunks already fetched until it reaches offset, counting them in step. The result is the
     * next size, capped by what remains. offset must be such a sum, as exchangeFrames keeps it.
     */
    private static int calcChunkSize(int offset, int totalLen) {
	    int threshold = 0;
	    int step = 0;
	    while(threshold < offset) {
		    threshold += 0x102 - step;
		    step++;
	    }
	    
	    return min(totalLen - offset, 0x102 - step);
    }
    
    /**
     * Clears the device buffer and the frame queue, then takes every spare permit, so the next
     * waits block until a new frame arrives; rxState is left as it is.
     */
    private static void resetSession() {
	    if (device != null)
	        device.clearBuffer();
	    
	    acquireBlocking(bufferLock);
	    readIndex = writeIndex; // Clear pending frames
	    
	    // Drain semaphore
	    while(frameAvailable.tryAcquire()) {}
	        
	    bufferLock.release();
    }
    
    /**
     * If interrupted, it still acquires, uninterruptibly, so every caller may release
     * unconditionally; it then sets the thread's interrupt flag again.
     */
    private static void acquireBlocking(Semaphore semaphore) {
	    try {
		    semaphore.acquire();
	    } catch (InterruptedException ex) {
		    ex.printStackTrace();
		    semaphore.acquireUninterruptibly();
		    Thread.currentThread().interrupt();
	    }
    }
    
    /*
     * Stream Parser
     * Handles raw byte stream and assembles frames based on protocol header/crc
     */
    private static int parseIncoming() {
	    // Reads one chunk, runs the frame state machine over it and enqueues each frame whose CRC
	    // checks out. Returns the total number of queued frames, not only the new ones.
	    int bytesRead = 0;
	    
	    if (device != null)
	        bytesRead = device.read(readBuffer);
	    
	    for(int i = 0; i < bytesRead; i++) {
		    rawBytes[i] = (short)(0x00FF & readBuffer[i]);
	    }
	    
	    short[] streamPtr = rawBytes;
	    int streamIdx = 0;
	    
	    // State machine: 0=Sync1, 1=Sync2, 2-5=Header, 6=Data, 7-8=CRC
	    
	    while(streamIdx < bytesRead) {
		    switch(rxState) {
		    case 0: // Waiting for first sync byte 0xFF
			    // Skips noise up to the first 0xFF and consumes that byte.
			    for(; streamIdx < bytesRead; streamIdx++) {
				    if(streamPtr[streamIdx] == 0xFF) {
					    streamIdx++;
					    rxState = 1;
					    break;
				    }
			    }
			    break;
			    
		    case 1: // Waiting for second sync byte 0xAA
			    if(streamPtr[streamIdx] == 0xAA) {
				    rxState = 2;
			    } else if(streamPtr[streamIdx] == 0xFF) {
				    rxState = 1;
			    } else {
				    rxState = 0;
			    }
			    streamIdx++;
			    break;
			    
		    case 2: // Length High
			    frameBuffer[0] = streamPtr[streamIdx++];
			    rxState = 3;
			    break;
		    case 3: // Length Low
			    frameBuffer[1] = streamPtr[streamIdx++];
			    rxState = 4;
			    break;
		    case 4: // Length Inverted High
			    frameBuffer[2] = streamPtr[streamIdx++];
			    rxState = 5;
			    break;
		    case 5: // Length Inverted Low
			    frameBuffer[3] = streamPtr[streamIdx++];
			    
			    // Validate Length (~LEN_H == CHK_H, ~LEN_L == CHK_L)
			    if(frameBuffer[0] == (~frameBuffer[2] & 0xFF) && frameBuffer[1] == (~frameBuffer[3] & 0xFF)) {
				    // The field counts op code, payload and CRC, so below 3 there is no op code.
				    // Example: 00 07 FF F8 gives 7, so 5 data elements follow.
				    frameLength = frameBuffer[0] * 256 + frameBuffer[1];
				    
				    if(frameLength < 3) {
					    rxState = 0;
					    break;
				    }
				    
				    frameLength -= 2;			        
				    
				    // The 0x1FF7 limit keeps data, the four length bytes and the two CRC bytes
				    // inside frameBuffer's 0x2000.
				    if (frameLength > 0x1FF7) {
					    rxState = 0;
					    break;
				    }
				    
				    frameOffset = 4;
				    rxState = 6;
			    } else {
				    rxState = 0;
			    }
			    break;
			    
		    case 6: // Payload Data
			    // Copies what this read holds; the rest arrives on later calls, with frameOffset
			    // marking the spot.
			    int availableBytes = bytesRead - streamIdx;
			    int neededBytes = (int)(frameLength + 4 - frameOffset);
			    int copySize = min(availableBytes, neededBytes);
			    
			    System.arraycopy(streamPtr, streamIdx, frameBuffer, (int)frameOffset, copySize);
			    streamIdx += copySize;
			    frameOffset += copySize;
			    
			    if(frameOffset == frameLength + 4) {
				    rxState = 7;
			    }			        
			    break;
			    
		    case 7: // CRC High
			    frameBuffer[(int)(frameLength + 4)] = streamPtr[streamIdx++];
			    rxState = 8;
			    break;
			    
		    case 8: // CRC Low
			    frameBuffer[(int)(frameLength + 4 + 1)] = streamPtr[streamIdx++];
			    
			    // CRC Check over Header + Data
			    if(SerialProtocol.crc16(frameBuffer, 0, (int)(frameLength + 4 + 2)) == 0) {
				    int dataLen = (int)frameLength;
				    
				    // Enqueue Packet
				    int slotIndex = writeIndex % frameCapacity;
				    acquireBlocking(bufferLock);
    				
				    // An op code of 0x90 is the acknowledgement that sendLocalName polls for.
				    if(dataLen > 0 && frameBuffer[4] == 0x90) { // ACK received
					    ackReceived = true;
				    }
				    
				    long now = SystemClock.elapsedRealtime();
				    frameTimes[slotIndex] = now;
				    frameLengths[slotIndex] = dataLen;
				    System.arraycopy(frameBuffer, 4, frameData, slotIndex * frameSize, dataLen);
				    
				    writeIndex++;
				    // A full ring drops the oldest frame, so at most 15 stay queued.
				    if(writeIndex - readIndex >= frameCapacity) {
					    readIndex++;
				    }
				    
				    bufferLock.release();
				    // Signalled after the lock is released; it wakes a 10 ms wait in
				    // exchangeFrames.
				    frameAvailable.release();
			    }
			    // Whether the CRC matched or not, the next byte starts a new sync search.
			    rxState = 0;
			    break;
			    
		    default:
			    streamIdx++;
			    rxState = 0;
			    break;
		    }
	    }
	    
	    int packetCount = 0;
	    acquireBlocking(bufferLock);
	    packetCount = writeIndex - readIndex;
	    bufferLock.release();
	    
	    return packetCount;
    }
    
    // Sends the local Bluetooth name to the device
    private static boolean sendLocalName() {
	    // Returns whether the acknowledgement arrived; it also returns false when there is no
	    // adapter or a write fails.
	    if(BleConnection.bluetoothAdapter == null) {
		    LogUtil.e("no bluetoothAdapter, can not get bluetooth name");
		    return false;
	    }
	    
	    String name = BleConnection.bluetoothAdapter.getName();
	    LogUtil.i(TAG, "sendLocalName: " + name);
	    
	    byte[] name_byte;
	    try {
		    // GBK encoding, falling back to the platform default charset if GBK is unsupported.
		    name_byte = name.getBytes("gbk");
	    } catch (UnsupportedEncodingException ex) {
		    name_byte = name.getBytes();
		    ex.printStackTrace();
	    }

	    short[] buffer = new short[41];
	    // Fixed header: length 0x0023 (op code, 32 name bytes, two CRC bytes), its complement FF
	    // DC, then op code 0x10.
	    final short[] HD = {0xFF, 0xAA, 0x00, 0x23, 0xFF, 0xDC, 0x10};
	    System.arraycopy(HD, 0, buffer, 0, HD.length);
	    // copy name
	    int n = 7;
	    // Bytes above 0x7F become negative shorts here; only their low eight bits matter, since
	    // crc16 tests bits 0x80 down to 0x01 and writeFrame casts back to byte.
	    short[] backRec = new short[name_byte.length];
	    for(int i = 0; i < backRec.length; i++) {
		    backRec[i] = name_byte[i];
	    }
	    // Longer names are cut to 32 bytes; shorter ones are padded by the array's zeros.
	    System.arraycopy(backRec, 0, buffer, n, backRec.length <= 32 ? backRec.length : 32);
	    n += 32;
	    // checksum
	    int crc_16 = crc16(buffer, 0x02, 0x28 - 3);
	    buffer[n] = (short)(crc_16 >> 8);
	    buffer[(n + 0x01)] = (short)(0x00FF & crc_16);
	    
	    //查看是否发送失败，尝试3次
	    for(int i = 0; i < 3; i++) {
		    if(writeFrame(buffer, 0x29) != 0) {
			    LogUtil.i(TAG, "sendNameApdu failed");
			    return false;
		    }
    
		    for(int j = 0; j < 3000; j += 5) {
			    SerialProtocol.parseIncoming();
			    if(ackReceived) {
				    LogUtil.i(TAG, "sendNameApdu get ack, i:" + i + ", j: " + j);
				    break;
			    } else {
				    try {
					    Thread.sleep(5);
				    } catch (InterruptedException e) {
					    e.printStackTrace();
				    }
			    }
		    }
		    SerialProtocol.parseIncoming();
		    if(ackReceived) {
			    LogUtil.i(TAG, "sendNameApdu get ack, i:" + i);
			    break;
		    }
	    }
	    SerialProtocol.parseIncoming();
	    return ackReceived;
    }
}
