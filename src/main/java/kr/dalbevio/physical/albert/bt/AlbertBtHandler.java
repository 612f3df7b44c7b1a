/*
 * Bridges a Bluetooth robot link and the base handler in two directions. Incoming bytes go through
 * a PacketParser, whose onPacket callback dispatches by packet type to native decoders and
 * forwards the results to the FrameCallback set in convertToPhysical, or broadcasts a 16-byte
 * token over the ChannelManager. Outgoing control state lives in the inherited int frame.
 * applyMode copies it into sharedFrame under lock, encodes it into a ten-slot ring of byte frames
 * according to mode, sends up to two slots per call, and then zeroes the frame. onRobotReady must
 * run before applyMode, because it chooses the mode from the SDK level and allocates the ring
 * slots and sample buffers.
 */
package kr.dalbevio.physical.albert.bt;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;

import kr.dalbevio.physical.FrameCallback;
import kr.dalbevio.physical.StreamReceiver;
import kr.dalbevio.physical.albert.AlbertHandler;

import org.welmetra.android.util.ChannelManager;

public final class AlbertBtHandler extends AlbertHandler implements PacketListener 
{
	/**
	 * The native library is loaded when the class loads, before the constructor or any other
	 * method can call into it.
	 */
	static 
	{
        System.loadLibrary("albertbthandler");
    }

	/**
	 * Selects the encoder used by applyMode; it starts at 1, but onRobotReady overwrites it with 2
	 * or 3.
	 */
	private int mode = 1;
	/**
	 * While true, the next active frame first queues lead-in slots (zeroed in mode 1, built from
	 * history in modes 2 and 3) ahead of its data.
	 */
	private boolean ready = true;
	/**
	 * Set by every active frame, so that the first idle frame after activity queues one closing
	 * slot.
	 */
	private boolean wasActive;
	
	/**
	 * Taken from frame[492] when bit 0x20 of byte 1 is set in writeRaw, and put back into the
	 * copied frame by readValue.
	 */
	private int calibration;
	/**
	 * Level from byte 989, clamped to 0..88; readValue uses it to index volumeTable when
	 * frame[491] is zero.
	 */
	private int gainIndex;
	/**
	 * Holds two ring slots back to back when applyMode gets a negative argument: 262 bytes in mode
	 * 2, 182 in mode 3.
	 */
	private byte[] outBuffer;
	
	private byte[] sessionToken;
	
	private static final int RING_SIZE = 10;
	/**
	 * Circular queue: writeIndex is the next slot to fill, readIndex the next slot to send, and
	 * pendingFrames the count between them. Both indices wrap modulo RING_SIZE, so 9 + 1 becomes
	 * 0.
	 */
	private byte[][] frames = new byte[RING_SIZE][];
	private int writeIndex;
	private int readIndex;
	private int pendingFrames;
	
	/**
	 * history is encoded for lead-in and closing slots, while filtered receives the downsampled
	 * frame on each active call.
	 */
	private short[] history;
	private short[] filtered;
	
	private FrameCallback sink;
	/**
	 * The parser reports to this object, so every complete packet comes back through onPacket.
	 */
	private final PacketParser parser = new PacketParser(this);
	/**
	 * Reused for every type 11 packet, so its content holds only until the next one arrives.
	 */
	private final byte[] replyBuf = new byte[20];

	/**
	 * Constructor for AlbertBtHandler.
	 */
	public AlbertBtHandler(Context context, String deviceId) {
		super(context, deviceId);
		n1();
	}
	
	/**
	 * native initialization for albert 
	 */
	private native void n1();

	@Override
	public int getStatus() {
		return 1;
	}
	
	@Override
	public int readStatus(byte[] data) {
		return 0;
	}
	
	private native boolean n11(byte[] data, int length);
	
	@Override
	public void writeRaw(final byte[] buffer) {
		// Null input is ignored. The result of n5 is OR-ed into flags, so bits accumulate until
		// applyMode clears them; bit 0 makes the next applyMode treat the frame as active.
		if (buffer == null) {
			return;
		}
		int[] frame = this.frame;
		flags |= n5(buffer, frame);
		if ((buffer[1] & 0x20) != 0) {
			calibration = frame[492];
		}
		// Byte 989 is read only when the buffer reaches it and bit 0 of byte 2 is set. outFlags
		// bit 8 then tells getRawData to echo the level back. For example, 0xC8 reads as 200 and
		// is clamped to 88.
		if (buffer.length > 989 && (buffer[2] & 1) != 0) {
			outFlags |= 8;
			int level = buffer[989] & 0xff;
			if (level < 0) {
				level = 0;
			} else if (level > 88) {
				level = 88;
			}
			frame[495] = level;
			gainIndex = level;
		}
	}
	
	@Override
	public int readValue(byte[] data) {
		int[] frame = this.outFrame;
		// Works on a snapshot: sharedFrame is copied under lock into outFrame, so this reader
		// never reads the array that applyMode is writing.
		synchronized (lock) {
			System.arraycopy(sharedFrame, 0, frame, 0, 496);
		}
		frame[492] = (byte) (calibration & 0xff);
		if (frame[491] == 0) {
			int idx = gainIndex;
			if (idx >= 0 && idx < volumeTable.length) {
				frame[491] = volumeTable[idx];
			}
		}
		n4(data, frame);
		return 25; 
	}
	private native void n4(byte[] data, int[] frame);
	private native int n5(byte[] data, int[] frame);
	private native boolean n12(byte[] data, int between);
	private native boolean n13(byte[] data, int between);
	
	@Override
	public int writeData(byte[] data, int defaultValue) {
		// These wrappers map the boolean result of the native call to a fixed nonzero code, or 0
		// when it returns false.
		return n12(data, defaultValue) ? 7 : 0;
	}
	
	@Override
	public int readValue(byte[] data, int defaultValue) {
		return n13(data, defaultValue) ? 6 : 0;
	}

	@Override
	public void onOpen() 
	{
		
	}

	@Override
	public void onClose() 
	{
		// Cleared so that readValue does not reapply stale values after a reopen.
		calibration = 0;
		gainIndex = 0;
	}
	
	
	private native boolean n18(byte[] data);
	@Override
	public int readSensorData(byte[] data) {
		return n18(data) ? 6 : 0;
	}
	
	private native boolean n14(byte[] data);
	@Override
	public int readMotorData(byte[] data) {
		return n14(data) ? 6 : 0;
	}
	
	private native boolean n15(byte[] data);
	@Override
	public int readBoardData(byte[] data) {
		return n15(data) ? 6 : 0;
	}
	
	@Override
	public int parseFrame(byte[] data, int defaultValue) {
		return n11(data, defaultValue) ? 7 : 0;
	}
	
	private native boolean n10(byte[] data, int left, int right);
	@Override
	public int parseFrameRange(byte[] data, int left, int right) {
		// Each input is mapped along an exponential curve, 23.32 × (2.3^(x/50) − 1), then
		// truncated and clamped to 0..100. For example, x = 50 gives 30.3, stored as 30; x = 100
		// gives 100.04, clamped to 100; any negative x is clamped to 0.
		left = (int) ((Math.pow(2.3, left / 50.0) - 1.0) * 23.32);
		right = (int) ((Math.pow(2.3, right / 50.0) - 1.0) * 23.32);
		if (left < 0) {
			left = 0;
		} else if (left > 100) {
			left = 100;
		}
		if (right < 0) {
			right = 0;
		} else if (right > 100) {
			right = 100;
		}
		return n10(data, left, right) ? 8 : 0;
	}

	private native boolean n16(byte[] buffer, int offset, int count);
	
	@Override
	public int writeData(byte[] data, int offset, int count) {
		return n16(data, offset, count) ? 8 : 0;
	}
	
	private native boolean n9(byte[] data);
	
	@Override
	public int parseMessage(byte[] data) {
		return n9(data) ? 6 : 0;
	}
	
	@Override
	public int parseFrameSegment(byte[] data, int defaultValue, int flags, int count) {
		return 0;
	}

	
	private native void n3(byte[] buffer, int[] frame);
	@Override
	public byte[] getRawData() {
		// n3 fills the inherited packetBuf from frame. If writeRaw recorded a level, bit 0 of byte
		// 2 and byte 989 are set again so the level is echoed. Clearing outFlags limits that echo
		// to the first call after each update, and the shared buffer itself is returned.
		byte[] buffer = this.packetBuf;
		int[] frame = this.frame;
		n3(buffer, frame);
		if ((outFlags & 8) != 0) {
			buffer[2] |= 1;
			buffer[989] = (byte) (frame[495] & 0xff);
		}
		outFlags = 0;
		return buffer;
	}
	
	/** raw data 변환 */
	private native void n2(byte[] data, byte[] buffer);
	@Override
	public byte[] transform(byte[] buffer) {
		// Both paths return rawOut; n2 refreshes it only for inputs of at least 28 bytes,
		// otherwise the previous content is returned.
		if (buffer != null && buffer.length >= 28) {
			n2(this.rawOut, buffer);
			return this.rawOut;
		}
		return this.rawOut;
	}
	
	
	@Override
	public StreamReceiver convertToPhysical(FrameCallback callback) {
		// Resetting discards any partial packet left from an earlier stream; the same parser
		// instance is returned each time.
		sink = callback;
		parser.reset();
		return parser;
	}

	
	@Override
	public void onPacket(int type, byte[] body, int count, long receivedAt) {
		// Type 6 passes through n19 and is forwarded in place as kind 1. Type 11 is decoded by its
		// first body byte into replyBuf and sent as kind 2 with 17 or 19 bytes. Type 31 broadcasts
		// its first 16 body bytes. Types 6 and 11 are dropped when no sink is set, and type 31
		// when there is no channel manager.
		switch (type) {
			case 6: {
				if (sink != null) {
					n19(body);
					sink.onPacket(1, body, count, receivedAt);
				}
				break;
			}
			case 11: {
				if (sink != null) {
					switch (body[0]) {
						case 1: {
							n20(body, replyBuf);
							sink.onPacket(2, replyBuf, 17, receivedAt);
							break;
                        }
						case 2: {
							n21(body, replyBuf);
							sink.onPacket(2, replyBuf, 19, receivedAt);
							break;
                        }
						default: {
							break;
                        }
					}
				}
				break;
			}
			case 31: {
				ChannelManager chnl = getChannelManager();
				if (chnl != null) {
					// Allocated once and then reused, since the length stays 16.
					if (sessionToken == null || sessionToken.length != 16) {
						sessionToken = new byte[16];
					}
					System.arraycopy(body, 0, sessionToken, 0, 16);
					chnl.broadcastEvent(5, 1, 1, sessionToken);
				}
				break;
			}
			default:
				break;
		}
	}

	private native void n19(byte[] body);
	private native void n20(byte[] arg, byte[] dst);
	private native void n21(byte[] arg, byte[] dst);
	
	@Override
	protected void onReset() {
	}

	@Override
	protected void onFlush() {

	}

	/** 변환 모드 선택 */
	@Override
	public void applyMode(int value) {
		// Dispatch is on the stored mode, not on value; value goes to the chosen builder, and
		// unknown modes do nothing.
		switch (mode) {
			case 1:
				sendStateBroadcast(value);
				break;
			case 2:
				buildModeTwoFrames(value);
				break;
			case 3:
				buildModeThreeFrames(value);
				break;
			default:
				break;
		}
	}
	
	private void sendStateBroadcast(int arg) {
		int[] frame = this.frame;
		// Publishing the frame before encoding lets readValue see the latest values.
		synchronized (this.lock) {
			System.arraycopy(frame, 0, sharedFrame, 0, 496);
		}
		if ((flags & 1) != 0) {
			flags = 0;
			wasActive = true;
			// The first active frame after idle queues two zeroed lead-in slots, but only while
			// fewer than 9 are pending, so both fit in the ring.
			if (ready) {
				ready = false;
				if (pendingFrames < 9) {
					byte[] frameA = frames[writeIndex];
					writeIndex = (writeIndex + 1) % RING_SIZE;
					byte[] frameB = frames[writeIndex];
					writeIndex = (writeIndex + 1) % RING_SIZE;
					pendingFrames += 2;
					Arrays.fill(frameA, (byte) 0);
					Arrays.fill(frameB, (byte) 0);
				}
			}
			// gain = frame[480] + 100, a percentage, so each sum is averaged over 2 or 3 samples
			// and scaled by gain/100. Example: frame[0] = 1000, frame[1] = 1200, frame[480] = 0
			// gives v0 = 2200 × 100 / 200 = 1100.
			int gain = frame[480] + 100;
			if (pendingFrames < 9) {
				byte[] frameA = frames[writeIndex];
				writeIndex = (writeIndex + 1) % RING_SIZE;
				byte[] frameB = frames[writeIndex];
				writeIndex = (writeIndex + 1) % RING_SIZE;
				pendingFrames += 2;
				int v0 = (frame[0] + frame[1]) * gain / 200;
				int v1 = (frame[1] + frame[2] + frame[3]) * gain / 300;
				// Each 3-byte group packs two values after a 5-byte offset. Byte 0 holds bits
				// 15..8 of v0; byte 1 holds bits 7..4 of v0 high and bits 15..12 of v1 low; byte 2
				// holds bits 11..4 of v1. The low four bits of each value are dropped.
				frameA[5] = (byte) (v0 >> 8 & 0xFF);
				frameA[6] = (byte) (v0 & 0xF0 | v1 >> 12 & 0x0F);
				frameA[7] = (byte) (v1 >> 4 & 0xFF);
				// Samples advance by 4 per group while slot bytes advance by 3. This loop fills 59
				// groups with i from 4 to 236, and frameB's 60 groups take i from 240 to 476, so
				// the last sample read is frame[479], just below the gain slot.
				int i = 4;
				int j = 3;
				while (j < 180) {
					v0 = (frame[i - 1] + frame[i] + frame[i + 1]) * gain / 300;
					v1 = (frame[i + 1] + frame[i + 2] + frame[i + 3]) * gain / 300;
					frameA[j + 5] = (byte) (v0 >> 8 & 0xFF);
					frameA[j + 6] = (byte) (v0 & 0xF0 | v1 >> 12 & 0x0F);
					frameA[j + 7] = (byte) (v1 >> 4 & 0xFF);
					j += 3;
					i += 4;
				}
				j = 0;
				while (j < 180) {
					v0 = (frame[i - 1] + frame[i] + frame[i + 1]) * gain / 300;
					v1 = (frame[i + 1] + frame[i + 2] + frame[i + 3]) * gain / 300;
					frameB[j + 5] = (byte) (v0 >> 8 & 0xFF);
					frameB[j + 6] = (byte) (v0 & 0xF0 | v1 >> 12 & 0x0F);
					frameB[j + 7] = (byte) (v1 >> 4 & 0xFF);
					j += 3;
					i += 4;
				}
			}
		} else if (wasActive) {
			wasActive = false;
			if (pendingFrames < RING_SIZE) {
				byte[] frameA = frames[writeIndex];
				writeIndex = (writeIndex + 1) % RING_SIZE;
				pendingFrames++;
				Arrays.fill(frameA, (byte) 0);
			}
			ready = true;
		} else {
			ready = true;
		}
		
		ChannelManager chnl = getChannelManager();
		// At most two slots are sent per call; each slot passes through n6 just before going out
		// as 187 bytes.
		for (int n = 0; n < 2; n++) {
			if (pendingFrames <= 0) {
				break;
			}
			byte[] frameA = frames[readIndex];
			readIndex = (readIndex + 1) % RING_SIZE;
			pendingFrames--;
			n6(frameA);
			if (chnl != null) {
				chnl.sendBytes(frameA, 187);
			}
		}
		// The frame is zeroed after every call, so writeRaw must set flags bit 0 again for the
		// next call to count as active.
		Arrays.fill(frame, 0);
	}
	
	private native void n6(byte[] data);
	
	private void buildModeTwoFrames(int arg) {
		int[] frame = this.frame;
		synchronized (this.lock) {
			System.arraycopy(frame, 0, sharedFrame, 0, 496);
		}
		if ((flags & 1) != 0) {
			flags = 0;
			wasActive = true;
			if (ready) {
				ready = false;
				// In mode 2 the lead-in is three slots encoded from history, each queued only
				// while there is room.
				for (int n = 0; n < 3; n++) {
					if (pendingFrames < RING_SIZE) {
						byte[] frameA = frames[writeIndex];
						writeIndex = (writeIndex + 1) % RING_SIZE;
						pendingFrames++;
						n7(frameA, history);
					}
				}
			}
			int gain = frame[480] + 100;
			short[] samples = filtered;
			if (pendingFrames < RING_SIZE) {
				byte[] frameA = frames[writeIndex];
				writeIndex = (writeIndex + 1) % RING_SIZE;
				pendingFrames++;
				// Downsamples by two: samples[j] averages frame[2j−1..2j+1], scaled by gain/100
				// and clamped to the short range. This yields 240 values, and j = 239 reads up to
				// frame[479].
				samples[0] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (frame[0] + frame[1]) * gain / 200));
				int i = 2;
				int j = 1;
				while (j < 240) {
					samples[j] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (frame[i - 1] + frame[i] + frame[i + 1]) * gain / 300));
					j++;
					i += 2;
				}
				n7(frameA, samples);
			}
		} else if (wasActive) {
			wasActive = false;
			if (pendingFrames < RING_SIZE) {
				byte[] frameA = frames[writeIndex];
				writeIndex = (writeIndex + 1) % RING_SIZE;
				pendingFrames++;
				n7(frameA, history);
			}
			ready = true;
		} else {
			ready = true;
		}
		
		ChannelManager chnl = getChannelManager();
		// A negative argument sends pairs of slots merged into outBuffer (131 + 131 bytes) and
		// needs at least two pending; otherwise single 131-byte slots are sent. At most two sends
		// happen per call.
		if (arg < 0) {
			for (int n = 0; n < 2; n++) {
				if (pendingFrames <= 1) {
					break;
				}
				byte[] frameA = frames[readIndex];
				readIndex = (readIndex + 1) % RING_SIZE;
				System.arraycopy(frameA, 0, outBuffer, 0, 131);
				frameA = frames[readIndex];
				readIndex = (readIndex + 1) % RING_SIZE;
				System.arraycopy(frameA, 0, outBuffer, 131, 131);
				pendingFrames -= 2;
				if (chnl != null) {
					chnl.sendBytes(outBuffer, 262);
				}
			}
		} else {
			for (int n = 0; n < 2; n++) {
				if (pendingFrames <= 0) {
					break;
				}
				byte[] frameB = frames[readIndex];
				readIndex = (readIndex + 1) % RING_SIZE;
				pendingFrames--;
				if (chnl != null) {
					chnl.sendBytes(frameB, 131);
				}
			}
		}
		Arrays.fill(frame, 0);
	}
	
	private native void n7(byte[] data, short[] samples);
	
	private void buildModeThreeFrames(int arg) {
		int[] frame = this.frame;
		synchronized (this.lock) {
			System.arraycopy(frame, 0, sharedFrame, 0, 496);
		}
		if ((flags & 1) != 0) {
			flags = 0;
			wasActive = true;
			if (ready) {
				ready = false;
				for (int n = 0; n < 3; n++) {
					if (pendingFrames < RING_SIZE) {
						byte[] frameA = frames[writeIndex];
						writeIndex = (writeIndex + 1) % RING_SIZE;
						pendingFrames++;
						n8(frameA, history);
					}
				}
			}
			int gain = frame[480] + 100;
			short[] samples = filtered;
			if (pendingFrames < RING_SIZE) {
				byte[] frameA = frames[writeIndex];
				writeIndex = (writeIndex + 1) % RING_SIZE;
				pendingFrames++;
				samples[0] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (frame[0] + frame[1]) * gain / 200));
				// Downsamples by three: samples[j] averages frame[3j−1..3j+1], and j = 159 reads
				// up to frame[478].
				int i = 3;
				int j = 1;
				while (j < 160) {
					samples[j] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (frame[i - 1] + frame[i] + frame[i + 1]) * gain / 300));
					j++;
					i += 3;
				}
				n8(frameA, samples);
			}
		} else if (wasActive) {
			wasActive = false;
			if (pendingFrames < RING_SIZE) {
				byte[] frameA = frames[writeIndex];
				writeIndex = (writeIndex + 1) % RING_SIZE;
				pendingFrames++;
				n8(frameA, history);
			}
			ready = true;
		} else {
			ready = true;
		}
		
		ChannelManager chnl = getChannelManager();
		// Works the same as in mode 2, with 91-byte slots and 182-byte pairs.
		if (arg < 0) {
			for (int n = 0; n < 2; n++) {
				if (pendingFrames <= 1) {
					break;
				}
				byte[] frameA = frames[readIndex];
				readIndex = (readIndex + 1) % RING_SIZE;
				System.arraycopy(frameA, 0, outBuffer, 0, 91);
				frameA = frames[readIndex];
				readIndex = (readIndex + 1) % RING_SIZE;
				System.arraycopy(frameA, 0, outBuffer, 91, 91);
				pendingFrames -= 2;
				if (chnl != null) {
					chnl.sendBytes(outBuffer, 182);
				}
			}
		} else {
			for (int n = 0; n < 2; n++) {
				if (pendingFrames <= 0) {
					break;
				}
				byte[] frameB = frames[readIndex];
				readIndex = (readIndex + 1) % RING_SIZE;
				pendingFrames--;
				if (chnl != null) {
					chnl.sendBytes(frameB, 91);
				}
			}
		}
		Arrays.fill(frame, 0);
	}
	
	private native void n8(byte[] data, short[] samples);

	/** 로봇 초기화 */
	@Override
	protected void onRobotReady() {
		// The mode depends only on the platform level: SDK 17 and above get mode 2, and older
		// levels get mode 3.
		if (Build.VERSION.SDK_INT >= 17) {
			mode = 2;
		} else {
			mode = 3;
		}
		int n;
		// Slot and buffer sizes must match the mode, because the builders copy fixed lengths of
		// 187, 131 or 91 bytes out of each slot.
		switch (mode) {
			case 1:
				for (n = 0; n < RING_SIZE; n++) {
					frames[n] = new byte[187];
				}
				break;
			case 2:
				for (n = 0; n < RING_SIZE; n++) {
					frames[n] = new byte[131];
				}
				outBuffer = new byte[262];
				history = new short[240];
				filtered = new short[240];
				break;
			case 3:
				for (n = 0; n < RING_SIZE; n++) {
					frames[n] = new byte[91];
				}
				outBuffer = new byte[182];
				history = new short[160];
				filtered = new short[160];
				break;
			default:
				break;
		}
		// Empties the ring and re-arms the lead-in, so a second ready starts cleanly.
		wasActive = false;
		ready = true;
		writeIndex = 0;
		readIndex = 0;
		pendingFrames = 0;
		outFlags = 0;
		calibration = 0;
		gainIndex = 0;
	}
}
