/*
 * Drives one Albert robot by pairing Java buffers with native packet routines and streaming
 * speaker audio as MP3. writeRaw hands a packet to native n5, which fills the int frame, and ORs
 * its result into flags. applyMode then snapshots the frame, encodes its 480 samples with LAME
 * into streamBuffer, sends up to two 167-byte blocks and zeroes the frame. readValue builds
 * replies from that snapshot under lock, while getRawData works from the live frame. Parser events
 * arrive in onPacket and go either to the FrameCallback set by convertToPhysical or to the
 * ChannelManager.
 */
package kr.dalbevio.physical.albert;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import kr.dalbevio.physical.BluetoothRobotService;
import kr.dalbevio.physical.FrameCallback;
import kr.dalbevio.physical.FramePacketListener;
import kr.dalbevio.physical.PacketParser;
import kr.dalbevio.physical.StreamReceiver;

import net.sourceforge.lame.Lame;

import org.welmetra.android.clip.ClipDecoder;
import org.welmetra.android.clip.ClipRequest;
import org.welmetra.android.launcher.R;
import org.welmetra.android.util.ChannelManager;

/**
* Handler that manages a single Albert robot.
*
* Speaker samples are encoded to MP3 with LAME and streamed to the robot in fixed-size blocks.
*/
public class AlbertHandler extends BluetoothRobotService implements FramePacketListener {
	static {
		// Loaded once with the class; every native method below depends on it.
		System.loadLibrary("alberthandler");
	}
	
	private native void n1();
	private native boolean n10(byte[] raw, int index, int size);
	private native boolean n11(byte[] raw, int index);
	private native boolean n12(byte[] raw, int offset);
	private native boolean n13(byte[] raw, int offset);
	private native boolean n14(byte[] raw);
	private native boolean n15(byte[] raw);
	private native boolean n16(byte[] raw, int index, int size);
	private native boolean n17(byte[] raw, int index, int size, int edian);
	private native boolean n18(byte[] raw);
	final native void n19(byte[] vals, byte[] raw);
	private native void n2(byte[] raw, byte[] vals);
	private native void n20(byte[] vals, byte[] block);
	private native void n3(byte[] pkt, int[] vals);
	private native void n4(byte[] raw, int[] vals);
	private native int n5(byte[] vals, int[] frame);
	final native void n6(byte[] vals, byte[] ser);
	private native int n7(byte[] vals, byte[] frame, int size);
	private native boolean n8(byte[] chunk);
	private native boolean n9(byte[] chunk);
	
	/** Activation bits for active devices. */
	protected int flags;
	
	/** Activation bits for devices to be transmitted. */
	protected int outFlags;
	
	/** Frame buffer holding speaker samples and device values. */
	protected int[] frame = new int[496];
	
	/** Copy of the frame buffer, accessed under the lock. */
	protected int[] sharedFrame = new int[496];
	
	/** Buffer for a packet to be sent. */
	protected int[] outFrame = new int[496];
	
	/** Buffer for the output to be sent. */
	protected byte[] rawOut = new byte[42];
	
	/** Buffer for the output packet. */
	protected byte[] packetBuf = new byte[990];

	/** Object for synchronizing the data object. */
	protected Object lock = new Object();
	
	/** Frequency table indexed by note number. */
	protected int volumeTable[] = {
		0,
		28,
		29,
		31,
		33,
		35,
		37,
		39,
		41,
		44,
		46,
		49,
		52,
		55,
		58,
		62,
		65,
		69,
		73,
		78,
		82,
		87,
		92,
		98,
		104,
		110,
		117,
		123,
		131,
		139,
		147,
		156,
		165,
		175,
		185,
		196,
		208,
		220,
		233,
		247,
		262,
		277,
		294,
		311,
		330,
		349,
		370,
		392,
		415,
		440,
		466,
		494,
		523,
		554,
		587,
		622,
		659,
		698,
		740,
		784,
		831,
		880,
		932,
		988,
		1047,
		1109,
		1175,
		1245,
		1319,
		1397,
		1480,
		1568,
		1661,
		1760,
		1865,
		1976,
		2093,
		2217,
		2349,
		2489,
		2637,
		2794,
		2960,
		3136,
		3322,
		3520,
		3729,
		3951,
		4186
	};
	
	/** Temp buffer for MP3 encoder*/
	private short[] pcmBuffer = new short[480];
	
	/** Temp buffer for MP3 encoder*/
	private byte[] mp3Buffer = new byte[1024];
	
	/** Sound buffer */
	private byte[] streamBuffer = new byte[2048];
	
	/** Sound buffer */
	private byte[] frameBuffer = new byte[167];
	
	/* Current buffer length */
	private int bufferLength = 0;
	
	/** MP3 frame with LAME tag, written at the start and the end of a stream */
	private final byte[] header = { 0x4C, 0x41, 0x4D, 0x45, 0x33, 0x2E, (byte) 0xFF, (byte) 0xF3, 0x44, (byte) 0xC4, (byte) 0xAC, 0x00, 0x00, 0x03, 0x48, 0x00, 
			0x00, 0x00, 0x00, 0x39, 0x38, 0x2E, 0x34, 0x55, 0x55, 0x55, 0x55, 0x55, 
			0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 
			0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 
			0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 
			0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 
			0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 
			0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, };
	
	
	/** MP3 header was not sent */
	private boolean headerPending = true;

	/** Device for the alpha category */
	private AlphaReader alphaReader;

	/** Device for the albert pop category */
	private AlbertPopReader popReader;

	/** Device for the albert category */
	private AlbertReader albertReader;

	/** Receive helper */
	private PacketParser helper;

	/** Robot state ID */
	private int statusByte;
	
	/** Robot event listener */
	private FrameCallback listener;
	
	/** Current note index */
	private int volumeIndex;

	/** MP3 encoding is in progress. */
	private boolean encoding;
	
	byte[] scratch;
	
	/** Robot event data */
	private byte[] payload;
	
	/**
	 * The parser reports decoded packets to this handler through onPacket, and n1 then sets up
	 * native state for the instance.
	 */
	protected AlbertHandler(Context context, String robotId) {
		super(context, robotId);
		helper = new PacketParser(this);
		n1();
	}

	/**
	 * This method and the next two return a fixed code, 7, 8 or 9, when the native check accepts
	 * the bytes, and 0 otherwise.
	 */
	@Override
	public int parseFrame(byte[] raw, int index) {
		if(n11(raw,  index)) {
			return 7;
		} else {
			return 0;
		}
	}

	@Override
	public int parseFrameRange(byte[] raw, int index, int size) {
		if(n10(raw, index, size)) {
			return 8;
		} else {
			return 0;
		}
	}

	@Override
	public int parseFrameSegment(byte[] raw, int index, int size, int edian) {
		if(n17(raw, index, size, edian)) {
			return 9;
		} else {
			return 0;
		}
	}

	
	/**
	 * onPacket forwards types 6 and 20 to the stored callback; the single parser built in the
	 * constructor is reset and returned on each call.
	 */
	@Override
	public StreamReceiver convertToPhysical(FrameCallback handler) {
		listener = handler;
		helper.reset();
		return helper;
	}

	/**
	 * Three cases on flags bit 1 and encoding: a set bit encodes the current samples, the first
	 * clear bit after encoding flushes LAME and ends the stream with the header, and later clear
	 * bits only re-arm headerPending.
	 */
	@Override
	public void applyMode(int emulationMode) {
		int[] frame = this.frame;
		
		// Copied under lock because readValue copies sharedFrame back out under the same lock.
		synchronized (lock) {
			System.arraycopy(frame, 0, sharedFrame, 0, 496);
		}
		
		if ((flags & 1) != 0) {
			flags = 0;
			encoding = true;
			// A new stream opens with the header twice. Every append in this method checks that
			// the total stays below 2048 and otherwise drops the bytes, e.g. 2000 buffered plus 60
			// new are discarded.
			if (headerPending) {
				headerPending = false;
				int hsize = header.length;
				if ((bufferLength + hsize) < 2048) {
					System.arraycopy(header, 0, streamBuffer, bufferLength, hsize);
					bufferLength += hsize;
				}
				
				if ((bufferLength + hsize) < 2048) {
					System.arraycopy(header, 0, streamBuffer, bufferLength, hsize);
					bufferLength += hsize;
				}
			}

			// frame[480] is an offset around 100 percent. 0 leaves samples unchanged, and -50
			// halves them (1000 * 50 / 100 = 500). Results outside the short range are clipped.
			int volume = frame[480] + 100;
			short[] org = pcmBuffer;
			for(int i=0;i<480;i++) {
				org[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, frame[i] * volume / 100));
			}

			int size = Lame.encode(org, org, 480, mp3Buffer, 1024);
			if(size > 0 && (bufferLength + size) < 2048) {
				System.arraycopy(mp3Buffer, 0, streamBuffer, bufferLength, size);
				bufferLength += size;				
			}
		} else if (encoding) {
			encoding = false;
			int size = Lame.flushEncoder(mp3Buffer, 1024);
			if(size > 0 && (bufferLength + size) < 2048) {
				System.arraycopy(mp3Buffer, 0, streamBuffer, bufferLength, size);
				bufferLength += size;				
			}
			
			int hsize = header.length;
			if ((bufferLength + hsize) < 2048) {
				System.arraycopy(header, 0, streamBuffer, bufferLength, hsize);
				bufferLength += hsize;
			}
			headerPending = true;
		} else {
			headerPending = true;
		}

		// Sending needs emulationMode above 5 and at least 160 buffered bytes per block, with at
		// most two blocks per call. n7 fills frameBuffer and its return becomes the new
		// bufferLength, so with 150 bytes buffered nothing goes out until more arrive.
		if(emulationMode > 5) {
			ChannelManager ch = getChannelManager();
			
			for(int i=0;i<2;i++)  {
				if(bufferLength < 160) {
					break;
				}
				bufferLength = n7(frameBuffer, streamBuffer, bufferLength);
				
				// Without a channel manager the block is not sent, yet bufferLength already holds
				// n7's result.
				if(ch != null) {
					ch.sendBytes(frameBuffer, 167);
				}
			}
		}
		
		// After this the samples, the volume offset at 480 and the note at 495 read as 0 until
		// writeRaw fills the frame again.
		Arrays.fill(frame, 0);
	}

	@Override
	public void onPacket(int type, byte[] vals, int size, long millisTime) {
		switch(type) {
		case 6:
			if(listener != null) {
				listener.onPacket(1, vals, size, millisTime);
			}
			break;
		case 20:
			if(listener != null) {
				listener.onPacket(2, vals, size, millisTime);
			}
			break;
		// vals[0] and vals[1] go out as separate arguments and the rest as payload, e.g. size 10
		// gives 8 bytes. payload is reused while the length matches, so its contents change with
		// the next event of that length.
		case 31:
			ChannelManager ch = getChannelManager();
			if(ch != null) {
				int len = size - 2;
				if(payload == null || payload.length != len) {
					payload = new byte[len];
				}
				System.arraycopy(vals, 2, payload, 0, len);
				
				ch.broadcastEvent(5, vals[0], vals[1], payload);
			}
			break;
		}
	}

	/**
	 * Only exact battery levels 0, 10, ..., 100 pick a numbered alpha_connected drawable; any
	 * other value, such as 35, returns the plain alpha_connected id.
	 */
	@Override
	protected int getPacketSize(int batteryLevel) {
		int resId = R.drawable.alpha_connected;
		switch(batteryLevel) {
		case 0:
			resId = R.drawable.alpha_connected_0;
			break;
		case 10:
			resId = R.drawable.alpha_connected_10;
			break;
		case 20:
			resId = R.drawable.alpha_connected_20;
			break;
		case 30:
			resId = R.drawable.alpha_connected_30;
			break;
		case 40:
			resId = R.drawable.alpha_connected_40;
			break;
		case 50:
			resId = R.drawable.alpha_connected_50;
			break;
		case 60:
			resId = R.drawable.alpha_connected_60;
			break;
		case 70:
			resId = R.drawable.alpha_connected_70;
			break;
		case 80:
			resId = R.drawable.alpha_connected_80;
			break;
		case 90:
			resId = R.drawable.alpha_connected_90;
			break;
		case 100:
			resId = R.drawable.alpha_connected_100;
		}
		return resId;
	}

	/**
	 * A null packet or one under 32 bytes leaves rawOut as the previous call left it; the same
	 * 42-byte array is returned either way.
	 */
	@Override
	public byte[] transform(byte[] pkt) {
		if(pkt != null && pkt.length >= 32) {
			n2(rawOut, pkt);
			return rawOut;
		}
		
		return rawOut;
	}

	@Override
	public int getStatus() {
		return 2;
	}

	@Override
	protected String getCategory() {
		return "kr.dalbevio.physical.albert";
	}

	@Override
	public boolean needsStopPacket() {
		return false;
	}

	@Override
	public boolean hasPowerOffPacket() {
		return false;
	}

	@Override
	public int getDeviceId() {
		return getContext().getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE).getInt("preferences_robot_volume", 90);
	}

	@Override
	protected int getBatteryIndex() {
		return 30;
	}

	/**
	 * The per-address flag is committed synchronously before the clip starts, so a clip that fails
	 * to finish is still not replayed; with no address nothing happens.
	 */
	@Override
	protected void onPowerOn() {
		if(this.address != null) {
			Context context = getContext();
			SharedPreferences preferences = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
			// The welcome clip is played only on the first connection
			if(preferences.getBoolean(this.address, true)) {
				SharedPreferences.Editor ed = preferences.edit();
				ed.putBoolean(this.address, false);
				ed.commit();

				ClipRequest request = ClipRequest.create(context, 0);
				request.setDataSource(context.getPackageName(), R.raw.welcome_albert);
				request.setCompletionListener(new AlbertLinkListener(this, request));
				request.start();
			}
		}
	}

	/**
	 * The read and write checks below return a fixed code per method, 6, 7 or 8, when the native
	 * routine accepts the bytes, and 0 otherwise.
	 */
	@Override
	public int parseMessage(byte[] raw) {
		return n8(raw) ? 6 : 0;
	}

	@Override
	public int readStatus(byte[] raw) {
		return n9(raw) ? 6 : 0;
	}
	
	@Override
	public int readSensorData(byte[] raw) {
		return n18(raw) ? 6 : 0;
	}
	
	@Override
	public int readMotorData(byte[] raw) {
		return n14(raw) ?  8 : 0;
	}
	
	@Override
	public int readBoardData(byte[] raw) {
		return n15(raw) ? 6 : 0;
	}

	@Override
	public int readValue(byte[] res, int offset) {
		return n13(res, offset) ? 7 : 0;
	}

	@Override
	public int writeData(byte[] res, int offset) {
		return n12(res, offset) ? 7 : 0;
	}

	@Override
	public int writeData(byte[] res, int offset, int size) {
		return n16(res, offset, size) ? 8 : 0;
	}

	/**
	 * Bits from n5 accumulate in flags across packets until applyMode clears them; statusByte
	 * follows frame[492] only when res[1] has bit 0x20.
	 */
	@Override
	public void writeRaw(byte[] res) {
		if(res != null) {
			int[] frame = this.frame;
			flags |= n5(res, frame);
			if((res[1] & 0x20) != 0) {
				statusByte = frame[492];
			}
			
			// The note comes only from packets of 990 bytes or more with bit 0 of res[2] set. It
			// is clamped to the last volumeTable index, e.g. 200 becomes 88, and bit 8 of outFlags
			// tells getRawData to send it.
			if(res.length > 989) {
				byte vpac = res[2];
				if((vpac & 1) != 0) {
					outFlags |= 8;
					int vol = res[989] & 0xff;
					if(vol < 0) {
						vol = 0;
					} else if(vol > 88) {
						vol = 88;
					}
					frame[495] = vol;
					volumeIndex = vol;
				}
			}
		}
	}

	/**
	 * n3 fills packetBuf from the live frame, then the note is added in the layout writeRaw reads.
	 * Clearing outFlags on each call sends a note at most once per writeRaw that set it.
	 */
	@Override
	public byte[] getRawData() {
		byte[] pkt = packetBuf;
		int[] vals = frame;
		n3(pkt, vals);
		
		if((outFlags & 8) != 0) {
			pkt[2] |= 1;
			pkt[989] = (byte) (vals[495] & 0xff);
		}
		outFlags = 0;
		
		return pkt;
	}

	/**
	 * Reads only the snapshot taken by the last applyMode, copied under lock, and overwrites byte
	 * 17 of n4's output with the low byte of statusByte.
	 */
	@Override
	public int readValue(byte[] res) {
		int[] out = outFrame;
		synchronized (lock) {
			System.arraycopy(sharedFrame, 0, out, 0, 496);
		}
		n4(res, out);
		
		res[17] = (byte) (statusByte & 0xff);
		
		// With out[491] at 0, byte 10 comes from the note: volumeTable values of 250 or more give
		// 62500 / value - 1. For example, index 40 holds 262 and gives 237, and index 88 holds
		// 4186 and gives 13, while indices up to 39 give 0.
		if(out[491] == 0) {
			int vol = volumeIndex;
			if(vol >= 0 && vol < volumeTable.length) {
				int volVal = volumeTable[vol];
				res[10] = (byte) ((volVal >= 250 ? (62500 / volVal - 1) : 0) & 0xff);
			}
		}
		return 22;
	}

	@Override
	public void onOpen() {
	}

	@Override
	public void onClose() {
		statusByte = 0;
		volumeIndex = 0;
	}

	/**
	 * Opens the LAME encoder used by applyMode; onFlush closes it.
	 */
	@Override
	protected void onReset() {
		Lame.initializeEncoder(24000, 24000, 1);
	}

	@Override
	protected void onFlush() {
		Lame.closeEncoder();
	}
	
	/**
	 * Discards any buffered MP3 bytes and makes the next stream open with the header again.
	 */
	@Override
	protected void onRobotReady() {
		bufferLength = 0;
		encoding = false;
		headerPending = true;
		outFlags = 0;
		statusByte = 0;
		volumeIndex = 0;
	}

	/**
	 * One reader per category is made on first request and then reused. name need only be
	 * non-null, and an unknown category yields null.
	 */
	@Override
	protected ClipDecoder createDevice(String category, String name) {
		ClipDecoder peripheral = null;
		if(category != null && name != null) {
			if(category.equals("kr.dalbevio.physical.albert")) {
				if(albertReader == null) {
					albertReader = new AlbertReader(this);
				}
				peripheral = albertReader;
			} else if(category.equals("kr.dalbevio.physical.albert.pop")) {
				if(popReader == null) {
					popReader = new AlbertPopReader(this);
				}
				peripheral = popReader;
			} else if(category.equals("kr.dalbevio.physical.alpha")) {
				if(alphaReader == null) {
					alphaReader = new AlphaReader(this);
				}
				peripheral = alphaReader;
			}
		}
		return peripheral;
	}
	
	/**
	 * Gives classes of this package access to the private native n20.
	 */
	static void encodeAlphaPayload(AlbertHandler handler, byte[] ser, byte[] block) {
		handler.n20(ser, block);
	}
}
