/*
 * Drives one robot model through the robot service base class: native methods do the protocol
 * work, and Java code manages buffers, audio and routing. writeRaw lets native n5 fill samples and
 * raise flags. Each applyMode call then scales and MP3-encodes the pending 480 samples and frames
 * each burst with a constant header. It then cuts the accumulated output into 167-byte packets for
 * the channel manager. samples is copied under lock to samplesCopy in applyMode and then to
 * samplesSnapshot in readValue(byte[]). Incoming packets are routed by type, and the three reader
 * classes decode stored records into the shared frameBuffer.
 */
package kr.dalbevio.physical.alpha;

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
import org.welmetra.android.util.ChannelManager;
import org.welmetra.android.launcher.R;

final class AlphaHandler extends BluetoothRobotService implements FramePacketListener {

    static {
        // The library has to be loaded before any native call, and the constructor calls n1 right
        // after super, so the static block is the point that comes first.
        System.loadLibrary("alphahandler");
    }

    /**
     * Bits are ORed in by writeRaw from n5; applyMode treats bit 0 as "a new frame of samples is
     * pending" and then clears every bit.
     */
    private int flags;
    /**
     * Entries 0–479 are the audio samples applyMode scales and entry 480 is its volume offset; the
     * whole array goes to native calls and is zeroed at the end of each applyMode.
     */
    private int[] samples = new int[493];
    /**
     * Written in applyMode and read in readValue(byte[]), each under lock, so the copy into
     * samplesSnapshot never sees a half-written array.
     */
    private int[] samplesCopy = new int[493];
    private int[] samplesSnapshot = new int[493];
    private Object lock = new Object();

    private byte[] tagHeader;
    private final PacketParser sender;
    /**
     * encoding is true while a burst is running; idle true means the next encoded frame opens a
     * new burst and gets header frames first.
     */
    private boolean encoding, idle = true;

    private short[] pcmShorts = new short[480];
    private byte[] mp3Buffer = new byte[1024];
    /**
     * Holds headers and encoded audio until applyMode drains them into packets; outLength is its
     * fill, and appends that would reach 2048 are dropped.
     */
    private byte[] outBuffer = new byte[2048];
    private byte[] packet = new byte[167];
    private int outLength = 0;

    private ChannelManager sink;
    private FrameCallback listener;

    private byte[] lastChunk;

    private AlbertReader albertReader;
    private AlbertPopReader albertPopReader;
    private AlphaReader alphaReader;

    /**
     * Payload buffer shared by all three readers; each reallocates it only when a record's length
     * changes.
     */
    byte[] readBuffer;

    private byte[] replyBuffer = new byte[41];
    /**
     * Output of the readers and of getRawData; every caller receives this same array.
     */
    byte[] frameBuffer = new byte[985];

    private native void n1();

    native final void n18(byte[] result, byte[] data);

    native final void n19(byte[] result, byte[] data);

    private native boolean n11(byte[] data, int offset);

    private native boolean n17(byte[] data, int offset, int length, int dataType);

    private native boolean n10(byte[] data, int offset, int length);

    private native boolean n12(byte[] data, int type);

    private native boolean n16(byte[] data, int offset, int length);

    private native void n2(byte[] result, byte[] data);

    private native boolean n8(byte[] data);

    private native void n3(byte[] packet, int[] samples);

    private native boolean n13(byte[] data);

    private native boolean n9(byte[] data);

    private native int n5(byte[] data, int[] samples);

    private native boolean n15(byte[] data);

    private native boolean n14(byte[] data);

    private native void n4(byte[] samples, int[] origin);

    native final void n6(byte[] result, byte[] data);

    private native int n7(byte[] dest, byte[] source, int free);

    AlphaHandler(Context context, String flag) {
        super(context, flag);
        sender = new PacketParser(this);
        sink = getChannelManager();
        n1();
    }

    @Override
    public int getDeviceId() {
        // Returns the int saved under "preferences_robot_volume" in this service's private
        // preferences, or 90 when none is saved.
        SharedPreferences preferences = getContext().getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        return preferences.getInt("preferences_robot_volume", 90);
    }

    @Override
    public boolean hasPowerOffPacket() {
        return true;
    }

    @Override
    public boolean needsStopPacket() {
        return true;
    }

    @Override
    protected int getPacketSize(int name) {
        // Only exact multiples of ten from 0 to 100 have their own drawable; for example 15 or 105
        // falls to the default.
        switch (name) {
            case 0:
                return R.drawable.alpha_connected_0;
            case 10:
                return R.drawable.alpha_connected_10;
            case 20:
                return R.drawable.alpha_connected_20;
            case 30:
                return R.drawable.alpha_connected_30;
            case 40:
                return R.drawable.alpha_connected_40;
            case 50:
                return R.drawable.alpha_connected_50;
            case 60:
                return R.drawable.alpha_connected_60;
            case 70:
                return R.drawable.alpha_connected_70;
            case 80:
                return R.drawable.alpha_connected_80;
            case 90:
                return R.drawable.alpha_connected_90;
            case 100:
                return R.drawable.alpha_connected_100;
            default:
                return R.drawable.alpha_connected;
        }
    }

    @Override
    public void applyMode(int encode) {

        // Snapshot the samples before this call zeroes them, so readValue(byte[]) still sees the
        // last frame.
        synchronized (lock) {
            System.arraycopy(samples, 0, samplesCopy, 0, 493);
        }

        // Built once and reused for every burst.
        if (tagHeader == null) {
            // header frame written before and after each encoded audio burst
            tagHeader = new byte[96];
            tagHeader[0] = 76;
            tagHeader[1] = 65;
            tagHeader[2] = 77;
            tagHeader[3] = 69;
            tagHeader[4] = 51;
            tagHeader[5] = 46;
            tagHeader[6] = -1;
            tagHeader[7] = -13;
            tagHeader[8] = 68;
            tagHeader[9] = -60;
            tagHeader[10] = -84;
            tagHeader[13] = 3;
            tagHeader[14] = 72;
            tagHeader[19] = 57;
            tagHeader[20] = 56;
            tagHeader[21] = 46;
            tagHeader[22] = 52;
            tagHeader[23] = 85;
            tagHeader[24] = 85;
            tagHeader[25] = 85;
            tagHeader[26] = 85;
            tagHeader[27] = 85;
            tagHeader[28] = 85;
            tagHeader[29] = 85;
            tagHeader[30] = 85;
            tagHeader[31] = 85;
            tagHeader[32] = 85;
            tagHeader[33] = 85;
            tagHeader[34] = 85;
            tagHeader[35] = 85;
            tagHeader[36] = 85;
            tagHeader[37] = 85;
            tagHeader[38] = 85;
            tagHeader[39] = 85;
            tagHeader[40] = 85;
            tagHeader[41] = 85;
            tagHeader[42] = 85;
            tagHeader[43] = 85;
            tagHeader[44] = 85;
            tagHeader[45] = 85;
            tagHeader[46] = 85;
            tagHeader[47] = 85;
            tagHeader[48] = 85;
            tagHeader[49] = 85;
            tagHeader[50] = 85;
            tagHeader[51] = 85;
            tagHeader[52] = 85;
            tagHeader[53] = 85;
            tagHeader[54] = 85;
            tagHeader[55] = 85;
            tagHeader[56] = 85;
            tagHeader[57] = 85;
            tagHeader[58] = 85;
            tagHeader[59] = 85;
            tagHeader[60] = 85;
            tagHeader[61] = 85;
            tagHeader[62] = 85;
            tagHeader[63] = 85;
            tagHeader[64] = 85;
            tagHeader[65] = 85;
            tagHeader[66] = 85;
            tagHeader[67] = 85;
            tagHeader[68] = 85;
            tagHeader[69] = 85;
            tagHeader[70] = 85;
            tagHeader[71] = 85;
            tagHeader[72] = 85;
            tagHeader[73] = 85;
            tagHeader[74] = 85;
            tagHeader[75] = 85;
            tagHeader[76] = 85;
            tagHeader[77] = 85;
            tagHeader[78] = 85;
            tagHeader[79] = 85;
            tagHeader[80] = 85;
            tagHeader[81] = 85;
            tagHeader[82] = 85;
            tagHeader[83] = 85;
            tagHeader[84] = 85;
            tagHeader[85] = 85;
            tagHeader[86] = 85;
            tagHeader[87] = 85;
            tagHeader[88] = 85;
            tagHeader[89] = 85;
            tagHeader[90] = 85;
            tagHeader[91] = 85;
            tagHeader[92] = 85;
            tagHeader[93] = 85;
            tagHeader[94] = 85;
            tagHeader[95] = 85;
        }

        // A pending frame clears all flag bits, not only bit 0.
        if ((flags & 0x01) != 0) {
            flags = 0;
            encoding = true;

            // The first frame of a burst writes the header twice; each copy is skipped if it would
            // bring outLength to 2048.
            if (idle) {
                idle = false;

                int l = tagHeader.length;
                if (outLength + l < 2 * 1024) {
                    System.arraycopy(tagHeader, 0, outBuffer, outLength, l);
                    outLength += l;
                }

                if (outLength + l < 2 * 1024) {
                    System.arraycopy(tagHeader, 0, outBuffer, outLength, l);
                    outLength += l;
                }
            }

            // Volume is a percentage offset by 100. For example, 0 keeps samples unchanged. A
            // value of -50 gives 50, so 20000 becomes 10000. A value of 100 gives 200, so 20000
            // becomes 40000, which is clamped to 32767.
            int volume = samples[480] + 100;
            for (int i = 0; i < 480; i++) {
                pcmShorts[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, samples[i] * volume / 100));
            }

            // The same array is passed for both channels; a positive return is taken as the byte
            // count in mp3Buffer, and bytes that would not fit below 2048 are lost.
            int encodedSize = Lame.encode(pcmShorts, pcmShorts, 480, mp3Buffer, 1024);
            if (encodedSize > 0 && outLength + encodedSize < (2 * 1024)) {
                System.arraycopy(mp3Buffer, 0, outBuffer, outLength, encodedSize);
                outLength += encodedSize;
            }
        } else if (encoding) {
            encoding = false;
            int encodedSizeNew = Lame.flushEncoder(mp3Buffer, 1024);
            if (encodedSizeNew > 0 && outLength + encodedSizeNew < (2 * 1024)) {
                System.arraycopy(mp3Buffer, 0, outBuffer, outLength, encodedSizeNew);
                outLength += encodedSizeNew;
            }

            int l = tagHeader.length;
            if (outLength + l < 2 * 1024) {
                System.arraycopy(tagHeader, 0, outBuffer, outLength, l);
                outLength += l;
            }
            idle = true;
        } else {
            idle = true;
        }


        // Packets go out only when encode exceeds 5, at most two per call, each needing more than
        // 160 buffered bytes; n7 fills packet and its return becomes the new fill length.
        if (encode > 5) {
            for (int i = 0; i < 2 && outLength > 160; i++) {
                outLength = n7(packet, outBuffer, outLength);
                if (sink != null) sink.sendBytes(packet, 167);
            }
        }

        // Zeroing means a frame is encoded once; writeRaw must set bit 0 again for the next.
        Arrays.fill(samples, 0);
    }

    @Override
    public int readValue(byte[] data, int status) {
        // status is ignored; like the other native wrappers here, it returns a fixed code when the
        // native check succeeds and 0 otherwise.
        return n13(data) ? 7 : 0;
    }

    @Override
    public int parseFrame(byte[] result, int request) {
        return n11(result, request) ? 7 : 0;
    }

    @Override
    public int parseFrameRange(byte[] result, int offset, int length) {
        return n10(result, offset, length) ? 8 : 0;
    }

    @Override
    public int parseFrameSegment(byte[] result, int start, int length, int dataType) {
        return n17(result, start, length, dataType) ? 9 : 0;
    }

    @Override
    public int writeData(byte[] result, int event) {
        return n12(result, event) ? 7 : 0;
    }

    @Override
    public int writeData(byte[] result, int start, int length) {
        return n16(result, start, length) ? 8 : 0;
    }

    @Override
    protected ClipDecoder createDevice(String path, String deviceClass) {
        // Both arguments must be non-null, though deviceClass is otherwise unused; each path gets
        // one cached reader, and an unknown path gives null.
        if (path != null && deviceClass != null) {
            if (path.equals("kr.dalbevio.physical.alpha")) {
                if (alphaReader == null) alphaReader = new AlphaReader(this);
                return alphaReader;
            } else if (path.equals("kr.dalbevio.physical.albert")) {
                if (albertReader == null) albertReader = new AlbertReader(this);
                return albertReader;
            } else if (path.equals("kr.dalbevio.physical.albert.pop")) {
                if (albertPopReader == null) albertPopReader = new AlbertPopReader(this);
                return albertPopReader;
            }
        }
        return null;
    }

    @Override
    public int readValue(byte[] data) {
        // Copy under lock, then let n4 work outside it; the result is always 22 whatever n4
        // writes.
        synchronized (lock) {
            System.arraycopy(samplesCopy, 0, samplesSnapshot, 0, 493);
        }
        n4(data, samplesSnapshot);
        return 22;
    }

    @Override
    protected void onFlush() {
        // Releases the encoder that onReset initializes; encoding again needs another onReset.
        Lame.closeEncoder();
    }

    @Override
    protected void onPowerOn() {
    }

    @Override
    protected void onRobotReady() {
        // Drops buffered output and ends any burst, so the next frame starts with headers.
        outLength = 0;
        encoding = false;
        idle = true;
    }

    @Override
    protected void onReset() {
        Lame.initializeEncoder(24000, 24000, 1);
    }

    @Override
    public int getStatus() {
        return 2;
    }

    @Override
    protected String getCategory() {
        return "kr.dalbevio.physical.alpha";
    }

    @Override
    protected int getBatteryIndex() {
        return 30;
    }

    @Override
    public void writeRaw(byte[] data) {
        // Null is ignored; bits are ORed so a pending bit survives until applyMode clears it.
        if (data != null) flags |= n5(data, samples);
    }

    @Override
    public int readStatus(byte[] data) {
        return n8(data) ? 6 : 0;
    }

    @Override
    public int parseMessage(byte[] data) {
        return n9(data) ? 6 : 0;
    }

    @Override
    public int readSensorData(byte[] data) {
        // Always reports 0 for sensor data.
        return 0;
    }

    @Override
    public int readMotorData(byte[] data) {
        return n14(data) ? 8 : 0;
    }

    @Override
    public int readBoardData(byte[] data) {
        return n15(data) ? 6 : 0;
    }

    @Override
    public StreamReceiver convertToPhysical(FrameCallback receiver) {
        // The callback is what onPacket forwards to; the same parser instance is reset and handed
        // back on every call.
        this.listener = receiver;
        sender.reset();
        return sender;
    }

    @Override
    public byte[] getRawData() {
        // Filling frameBuffer here overwrites any record a reader decoded into it.
        n3(frameBuffer, samples);
        return frameBuffer;
    }

    @Override
    public byte[] transform(byte[] packet) {
        // Null or shorter than 32 bytes leaves replyBuffer as it was, so the previous reply (zeros
        // at first) is returned.
        if (packet != null && packet.length >= 32) {
            n2(replyBuffer, packet);
        }
        return replyBuffer;
    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onPacket(int packetType, byte[] packet, int length, long connection) {
        // Type 6 goes out as 1 and 20 as 2, but only when a callback is set; type 24 is broadcast
        // through the channel manager, and other types are dropped.
        switch (packetType) {
            case 6:
                if (listener != null) {
                    listener.onPacket(1, packet, length, connection);
                }
                break;
            case 20:
                if (listener != null) {
                    listener.onPacket(2, packet, length, connection);
                }
                break;
            case 24:
                if (sink != null) {
                    // The copy buffer is reused and is reallocated only when the length changes,
                    // so the array passed to broadcastEvent is overwritten by the next chunk.
                    if (lastChunk == null || lastChunk.length != length) {
                        lastChunk = new byte[length];
                    }

                    System.arraycopy(packet, 0, lastChunk, 0, length);
                    sink.broadcastEvent(5, 1, 1, lastChunk);
                }
                break;
        }
    }
}
