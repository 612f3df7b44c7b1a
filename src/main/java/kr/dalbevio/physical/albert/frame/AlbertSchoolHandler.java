/*
 * Drives a BLE robot link by turning summed command deltas into outgoing frames and turning
 * incoming sensor packets into a fixed 42-byte state record. writeRaw adds each incoming command
 * block into current and raises change bits. getRawData then serializes current and clears
 * changeFlags, and applyMode publishes current to snapshot, plays any audio through an AudioTrack
 * and zeroes current, so getRawData must run before applyMode to see a frame's values. readValue
 * builds the 20-byte device frame from snapshot under the lock, with a header chosen by the mode
 * that writeData and parseMessage set. transform decodes position cells and a level reading,
 * keeping channel values, last cells and position across calls until onRobotReady resets them.
 */
package kr.dalbevio.physical.albert.frame;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Arrays;
import java.util.UUID;

import kr.dalbevio.physical.BleService;
import kr.dalbevio.physical.FrameCallback;
import kr.dalbevio.physical.FramePacketListener;
import kr.dalbevio.physical.StreamReceiver;

import org.welmetra.android.clip.ClipDecoder;
import org.welmetra.android.clip.ClipRequest;
import org.welmetra.android.launcher.R;

/**
 * Handler for the Albert School robot over BLE. It keeps each frame of commands as 496 ints. Slots
 * 0-479 are audio samples, 480 is a gain offset, 481-491 are clamped output values, 492 is the
 * indicator, 493-494 are the map size and 495 is the volume.
 */
public final class AlbertSchoolHandler extends BleService implements FramePacketListener {
    private static final UUID SERVICE_UUID = UUID.fromString("00009001-9c80-11e3-a5e2-0800200c9a66");
    private static final UUID WRITE_SERVICE_UUID = UUID.fromString("0000a000-9c80-11e3-a5e2-0800200c9a66");
    private static final UUID NOTIFY_CHAR_UUID = UUID.fromString("0000900a-9c80-11e3-a5e2-0800200c9a66");
    private static final UUID WRITE_CHAR_UUID = UUID.fromString("0000a006-9c80-11e3-a5e2-0800200c9a66");
    private static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Last value seen for each of the three channels in transform, kept so every record carries
     * all three even though one input packet updates only one.
     */
    private byte channel0Hi;
    private byte channel0Lo;
    private byte channel1Hi;
    private byte channel1Lo;
    private byte channel2Hi;
    private byte channel2Lo;
    /**
     * Bits set by writeRaw for the sections present: 0x40000000 audio, 0x200000 indicator,
     * 0x100000 map size and 0x100 volume; getRawData reads and clears them.
     */
    private int changeFlags;
    /**
     * Same bits as changeFlags except volume; applyMode checks only the audio bit and then clears
     * all of them.
     */
    private int pendingFlags;
    /**
     * Running sum of writeRaw deltas for the frame being built; applyMode zeroes it.
     */
    private int[] current;
    private int[] snapshot;
    /**
     * Guards only snapshot. applyMode copies current into it while readValue copies it out, so
     * neither sees a half-copied frame.
     */
    private final Object lock;
    /**
     * readValue's own copy of snapshot, so the frame is built outside the lock.
     */
    private int[] working;
    /**
     * 0 for the normal header, 1 during the countdown after writeData, 2 for one frame after
     * parseMessage.
     */
    private int mode;
    private int modeCount;
    private AudioTrack track;
    /**
     * 882 samples, 20 ms at 44.1 kHz, rebuilt from the 480 input samples whenever a frame carries
     * audio.
     */
    private short[] audioBuf;
    /**
     * Goes out at byte 17 of the next readValue frame.
     */
    private byte pendingValue;
    /**
     * The 42-byte record returned by transform, reused on every call.
     */
    private byte[] outBuf;
    private AlbertDecoder albertDecoder;
    private AlbertPopDecoder popDecoder;
    private AlphaDecoder alphaDecoder;

    public AlbertSchoolHandler(final Context ctx, final String s) {
        super(ctx, s);
        this.current = new int[496];
        this.snapshot = new int[496];
        this.lock = new Object();
        this.working = new int[496];
        this.outBuf = new byte[42];
        this.frameBuffer = new byte[990];
        this.histogram = new int[256];
        this.firstSample = true;
        this.audioBuf = new short[882];
    }

    /**
     * Maps a raw reading to 0..100 in three linear pieces that meet near 15 at 170 and 25 at 183:
     * 160 gives 5, 175 gives 18, 190 gives 51, and 203 or more gives 100; the byte cast drops the
     * fraction.
     */
    private byte toPercent(final float n) {
        float n2;
        if (n >= 183.0f) {
            n2 = (n - 183.0f) * 3.75f + 25.0f;
        }
        else if (n >= 170.0f) {
            n2 = 15.0f + (n - 170.0f) * 0.77f;
        }
        else {
            n2 = n - 155.0f;
        }
        if (n2 > 100.0f) {
            n2 = 100.0f;
        }
        else if (n2 < 0.0f) {
            n2 = 0.0f;
        }
        return (byte) n2;
    }

    /**
     * Clamps to the 16-bit range before the cast, so loud sums saturate instead of wrapping: 40000
     * becomes 32767, and in-range values lose their fraction toward zero.
     */
    private static short toSample(final float v) {
        return (short)Math.max(-32768.0f, Math.min(32767.0f, v));
    }

    /**
     * Creates the decoder for a category on first request and returns that same instance
     * afterwards; an unknown category or a null argument gives null, and obj2 is only tested for
     * null.
     */
    @Override
    protected ClipDecoder createDevice(final String obj, final String obj2) {
        ClipDecoder clipDecoder;
        if (obj == null || obj2 == null) {
            clipDecoder = null;
        }
        else if (obj.equals("kr.dalbevio.physical.albert")) {
            if (this.albertDecoder == null) {
                this.albertDecoder = new AlbertDecoder(this);
            }
            clipDecoder = this.albertDecoder;
        }
        else if (obj.equals("kr.dalbevio.physical.albert.pop")) {
            if (this.popDecoder == null) {
                this.popDecoder = new AlbertPopDecoder(this);
            }
            clipDecoder = this.popDecoder;
        }
        else if (obj.equals("kr.dalbevio.physical.alpha")) {
            if (this.alphaDecoder == null) {
                this.alphaDecoder = new AlphaDecoder(this);
            }
            clipDecoder = this.alphaDecoder;
        }
        else {
            clipDecoder = null;
        }
        return clipDecoder;
    }

    @Override
    protected UUID getWriteServiceUuid() {
        return AlbertSchoolHandler.WRITE_SERVICE_UUID;
    }

    @Override
    protected UUID getWriteCharUuid() {
        return AlbertSchoolHandler.WRITE_CHAR_UUID;
    }

    @Override
    protected UUID getNotifyCharUuid() {
        return AlbertSchoolHandler.NOTIFY_CHAR_UUID;
    }

    @Override
    protected UUID getServiceUuid() {
        return AlbertSchoolHandler.SERVICE_UUID;
    }

    @Override
    protected UUID getDescriptorUuid() {
        return AlbertSchoolHandler.CLIENT_CONFIG_DESCRIPTOR_UUID;
    }

    @Override
    public boolean hasPowerOffPacket() {
        return false;
    }

    @Override
    public boolean needsStopPacket() {
        return false;
    }

    /**
     * Reads the int stored under preferences_robot_volume in this handler's private preferences,
     * or 90 when none is stored.
     */
    @Override
    public int getDeviceId() {
        return this.getContext().getSharedPreferences(this.getPreferencesName(), Context.MODE_PRIVATE).getInt("preferences_robot_volume", 90);
    }

    @Override
    protected String getCategory() {
        return "kr.dalbevio.physical.albert";
    }

    @Override
    protected int getBatteryIndex() {
        return 30;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    /**
     * Only records n, cut to a byte, for byte 17 of a later readValue frame; the array is not
     * read.
     */
    @Override
    public int parseFrame(final byte[] array, final int n) {
        this.pendingValue = (byte)n;
        return 0;
    }

    /**
     * Arms a countdown that readValue runs over its next three calls.
     */
    @Override
    public int writeData(final byte[] array, final int n) {
        this.pendingValue = (byte)n;
        this.mode = 1;
        this.modeCount = 2;
        return 0;
    }

    @Override
    public int parseFrameRange(final byte[] array, final int n, final int n2) {
        return 0;
    }

    @Override
    public int readValue(final byte[] array, final int n) {
        return 0;
    }

    @Override
    public int readStatus(final byte[] array) {
        return 0;
    }

    @Override
    public int readSensorData(final byte[] array) {
        return 0;
    }

    @Override
    public int readMotorData(final byte[] array) {
        return 0;
    }

    /**
     * Decodes a 3-byte cell value: the cell number, -1 for a reserved code
     * or -2 when the bytes hold no valid value.
     */
    int decodeValue(final byte b, final byte b2, final byte b3) {
        // Bit 0x40 must be set and bit 0x20 clear in the first byte, or the value is invalid.
        if ((b & 0x40) == 0x0 || (b & 0x20) != 0x0) {
            return -2;
        }
        // The 18-bit value is the low two bits of b followed by b2 and b3; for example 0x40, 0x01,
        // 0x2C gives 300.
        final int n = (b & 0x3) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF);
        if (n < 65536) {
            return n;
        }
        // 65536 to 262127 and 262140 to 262143 are reserved, and 262128 to 262139 are invalid;
        // 0x43, 0xFF, 0xFF gives 262143 and so -1.
        if (n < 262128) {
            return -1;
        }
        if (n > 262139 && n < 262144) {
            return -1;
        }
        return -2;
    }

    @Override
    public int writeData(final byte[] array, final int mapHeight, final int mapWidth) {
        return 0;
    }

    @Override
    public int parseFrameSegment(final byte[] array, final int n, final int n2, final int n3) {
        return 0;
    }

    /**
     * Returns 20 for a frame to send, or 0 when the countdown says to send nothing. Bytes 13 to
     * 16, 18 and 19 are not written here and keep what the caller's array held.
     */
    @Override
    public int readValue(final byte[] array) {
        // Sees the state published by the last applyMode, not writeRaw's live sums.
        synchronized (this.lock) {
            System.arraycopy(this.snapshot, 0, this.working, 0, 496);
        }
        int n = 16;
        // Read before the switch, so the value set by writeData still goes out with the 0xE0 frame
        // even though case 0 clears the field.
        final byte pendingValue = this.pendingValue;
        // After writeData the first call sends nothing, the second sends header 0xE0 and the third
        // sends nothing and leaves mode 1. Mode 2 from parseMessage sends header 0xF0 once.
        // Otherwise the header is 0x10.
        switch (this.mode) {
            case 1: {
                // counts down the frames after a start request
                switch (--this.modeCount) {
                    // On the third call after writeData, mode returns to 0 and nothing is sent, so
                    // the next call uses header 0x10 again.
                    case -1: {
                        this.mode = 0;
                        return 0;
                    }
                    case 0: {
                        n = -32;
                        this.pendingValue = 0;
                        break;
                    }
                    case 1: {
                        return 0;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 2: {
                n = -16;
                this.mode = 0;
                break;
            }
            default: {
                break;
            }
        }
        final int[] working = this.working;
        array[0] = 0;
        array[1] = 0;
        // The low nibble of byte 2 is always zero; 16, -32 and -16 give 0x10, 0xE0 and 0xF0.
        array[2] = (byte)(n & 0xF0);
        array[3] = (byte)(working[482] & 0xFF);
        array[4] = (byte)(working[483] & 0xFF);
        // Slots 484 to 486 and 487 to 489 each become one bit, set when the value is above 127,
        // with the first slot highest; 200, 0, 255 gives binary 101.
        array[5] = (byte)(((working[484] > 127 ? 1 : 0) << 2 | (working[485] > 127 ? 1 : 0) << 1 | (working[486] > 127 ? 1 : 0)) & 0xFF);
        array[6] = (byte)(((working[487] > 127 ? 1 : 0) << 2 | (working[488] > 127 ? 1 : 0) << 1 | (working[489] > 127 ? 1 : 0)) & 0xFF);
        // Slot 491 is at most 2500, so the product is at most 250000 and fits three bytes; 1200
        // gives 120000, sent as 0x01, 0xD4, 0xC0.
        final int n5 = working[491] * 100;
        array[7] = (byte)(n5 >> 16 & 0xFF);
        array[8] = (byte)(n5 >> 8 & 0xFF);
        array[9] = (byte)(n5 & 0xFF);
        // volume and indicator come from fields that writeRaw and onClose set directly, not from
        // the snapshot.
        array[10] = (byte)(this.volume & 0xFF);
        array[11] = (byte)((working[490] > 0 ? 1 : 0) & 0xFF);
        array[12] = (byte)(this.indicator & 0xFF);
        array[17] = (byte)(pendingValue & 0xFF);
        return 20;
    }

    /**
     * 990-byte output of getRawData; the volume byte always sits at its last index, 989.
     */
    byte[] frameBuffer;
    byte[] rawBuffer;

    /**
     * Serializes current in the same variable layout that writeRaw parses and sets a header bit
     * for each optional section present. It then clears changeFlags, so a later call without a new
     * writeRaw omits those sections.
     */
    @Override
    public byte[] getRawData() {
        int i = 3;
        final byte[] outputBuf = this.frameBuffer;
        final int[] current = this.current;
        outputBuf[0] = -65;
        outputBuf[1] = -64;
        outputBuf[2] = 0;
        final int changeFlags = this.changeFlags;
        // The audio flag adds 960 bytes of big-endian samples, which shifts every later field. The
        // layout mirrors writeRaw.
        if ((changeFlags & 1073741824) != 0x0) {
            outputBuf[0] |= 64;
            for (int j = 0; j < 480; ++j) {
                final int n = current[j];
                outputBuf[i++] = (byte)(n >> 8 & 0xFF);
                outputBuf[i++] = (byte)(n & 0xFF);
            }
        }
        // Undoes the -100 applied in writeRaw, so the stored range -100..200 goes out as
        // 0..300.
        final int n2 = current[480] + 100;
        outputBuf[i++] = (byte)(n2 >> 8 & 0xFF);
        outputBuf[i++] = (byte)(n2 & 0xFF);
        outputBuf[i++] = (byte)(current[481] & 0xFF);
        outputBuf[i++] = (byte)(current[482] & 0xFF);
        outputBuf[i++] = (byte)(current[483] & 0xFF);
        outputBuf[i++] = (byte)(current[484] & 0xFF);
        outputBuf[i++] = (byte)(current[485] & 0xFF);
        outputBuf[i++] = (byte)(current[486] & 0xFF);
        outputBuf[i++] = (byte)(current[487] & 0xFF);
        outputBuf[i++] = (byte)(current[488] & 0xFF);
        outputBuf[i++] = (byte)(current[489] & 0xFF);
        outputBuf[i++] = (byte)(current[490] & 0xFF);
        final int n3 = current[491];
        outputBuf[i++] = (byte)(n3 >> 8 & 0xFF);
        outputBuf[i++] = (byte)(n3 & 0xFF);
        // Spare bytes, left as in writeRaw so both sides keep the same offsets.
        ++i;
        // Without audio, the indicator goes at byte 18 and the map size at bytes 20 to 27. When
        // the indicator is absent, only the two spare bytes are skipped, so the map size moves to
        // bytes 19 to 26.
        if ((changeFlags & 0x200000) != 0x0) {
            outputBuf[1] |= 32;
            outputBuf[i++] = (byte)(current[492] & 0xFF);
        }
        ++i;
        if ((changeFlags & 0x100000) != 0x0) {
            outputBuf[1] |= 16;
            final int n4 = current[493];
            outputBuf[i++] = (byte)(n4 >> 24 & 0xFF);
            outputBuf[i++] = (byte)(n4 >> 16 & 0xFF);
            outputBuf[i++] = (byte)(n4 >> 8 & 0xFF);
            outputBuf[i++] = (byte)(n4 & 0xFF);
            final int n5 = current[494];
            outputBuf[i++] = (byte)(n5 >> 24 & 0xFF);
            outputBuf[i++] = (byte)(n5 >> 16 & 0xFF);
            outputBuf[i++] = (byte)(n5 >> 8 & 0xFF);
            outputBuf[i++] = (byte)(n5 & 0xFF);
        }
        // Volume goes from slot 495 to the fixed last byte, whether or not audio shifted the other
        // fields.
        if ((changeFlags & 0x100) != 0x0) {
            outputBuf[2] |= 0x1;
            outputBuf[989] = (byte)(current[495] & 0xFF);
        }
        this.changeFlags = 0;
        return outputBuf;
    }

    /**
     * Only arms one 0xF0 header frame in readValue; the array is not read.
     */
    @Override
    public int parseMessage(final byte[] array) {
        this.mode = 2;
        return 0;
    }

    @Override
    public void onOpen() {
    }

    /**
     * Ends a frame: publishes current to snapshot for readValue, plays or stops audio, then zeroes
     * current for the next round of writeRaw deltas.
     */
    @Override
    public void applyMode(final int n) {
        final int[] current = this.current;
        synchronized (this.lock) {
            System.arraycopy(current, 0, this.snapshot, 0, 496);
        }
        // pendingFlags is separate from changeFlags, so audio is played at frame end even if
        // getRawData already cleared changeFlags.
        if ((this.pendingFlags & 1073741824) != 0x0) {
            this.pendingFlags = 0;
            this.playing = true;
            // Slot 480 ranges from -100 to 200, so the gain is 0 to 300 percent; a gain of 100
            // leaves samples unchanged.
            final int n2 = current[480] + 100;
            // linearly resample the 480 input samples onto 882 output samples
            this.audioBuf[0] = toSample(current[0] * n2 / 100);
            // The step is 479/881, so output index 881 lands on input 479, and the last
            // interpolation at index 880 reads current[479] at most; index 1 takes 54 percent of
            // the way from current[0] to current[1].
            float n3 = 0.54370034f;
            for (int i = 1; i < 881; ++i) {
                final int n4 = (int)n3;
                this.audioBuf[i] = toSample((current[n4] + (n3 - n4) * (current[n4 + 1] - current[n4])) * n2 / 100.0f);
                n3 += 0.54370034f;
            }
            this.audioBuf[881] = toSample(current[479] * n2 / 100);
            if (this.track != null) {
                this.track.write(this.audioBuf, 0, 882);
            }
        }
        else if (this.playing) {
            this.playing = false;
            if (this.track != null) {
                this.track.flush();
            }
        }
        // This clearing is what makes writeRaw's sums per-frame deltas; a getRawData call after
        // this point sees zeros.
        Arrays.fill(current, 0);
    }

    /**
     * Counts of array[4] byte values over the current 100-call window in transform.
     */
    private final int[] histogram;
    private int levelPercent;
    private int sampleCount;
    private int sumValue;
    /**
     * True until the first 100-call window completes; until then the level is a running mean.
     */
    private boolean firstSample;
    
    /**
     * Builds the 42-byte state record from a sensor packet of at least 20 bytes; a shorter or null
     * packet returns the previous record unchanged.
     */
    @Override
    public byte[] transform(final byte[] array) {
        if (array == null || array.length < 20) {
            return this.outBuf;
        }
        final byte[] outBuf = this.outBuf;
        outBuf[0] = -128;
        outBuf[1] = 15;
        outBuf[2] = -16;
        final byte b = array[5];
        outBuf[6] = b;
        outBuf[5] = b;
        outBuf[4] = b;
        outBuf[3] = b;
        final byte b2 = array[6];
        outBuf[10] = b2;
        outBuf[9] = b2;
        outBuf[8] = b2;
        outBuf[7] = b2;
        final byte b3 = array[15];
        // The high byte keeps its sign, so this is a signed 16-bit value divided by 4 with
        // truncation toward zero; 0x01, 0x90 gives 100, stored as 0x00, 0x64.
        final int n2 = (array[16] << 8 | (array[17] & 0xFF)) / 4;
        // Selector values 0 and 1 pick the first two channels, and any other value picks the
        // third.
        if (b3 == 0) {
            this.channel0Hi = (byte)((n2 >> 8 & 0xFF) & 0xFF);
            this.channel0Lo = (byte)((n2 & 0xFF) & 0xFF);
        }
        else if (b3 == 1) {
            this.channel1Hi = (byte)((n2 >> 8 & 0xFF) & 0xFF);
            this.channel1Lo = (byte)((n2 & 0xFF) & 0xFF);
        }
        else {
            this.channel2Hi = (byte)((n2 >> 8 & 0xFF) & 0xFF);
            this.channel2Lo = (byte)((n2 & 0xFF) & 0xFF);
        }
        outBuf[11] = this.channel0Hi;
        outBuf[12] = this.channel0Lo;
        outBuf[13] = this.channel1Hi;
        outBuf[14] = this.channel1Lo;
        outBuf[15] = this.channel2Hi;
        outBuf[16] = this.channel2Lo;
        outBuf[27] = array[7];
        outBuf[28] = array[8];
        // Byte 18 is signed: 10 gives 29 and -10 gives 19.
        outBuf[29] = (byte)(array[18] / 2.0f + 24.0f);
        final int n3 = array[4] & 0xFF;
        ++this.sampleCount;
        // On the 100th call, the most frequent value in the histogram sets the level, and this
        // call's own sample is not counted. Ties go to the higher value because of the >= test; a
        // most frequent value of 180 gives 22.
        if (this.sampleCount >= 100) {
            // take the most frequent sample of the last window
            final int[] histogram = this.histogram;
            int n5 = 0;
            int n6 = 0;
            for (int i = 0; i < 256; ++i) {
                if (histogram[i] >= n5) {
                    n5 = histogram[i];
                    n6 = i;
                }
                histogram[i] = 0;
            }
            this.sampleCount = 0;
            this.firstSample = false;
            this.levelPercent = this.toPercent(n6);
        }
        else {
            this.histogram[n3]++;
        }
        // During the first window the level follows the mean of all samples so far. sampleCount is
        // at least 1 here, since the call that resets it also clears firstSample.
        if (this.firstSample) {
            this.sumValue += n3;
            this.levelPercent = this.toPercent((float)this.sumValue / this.sampleCount);
        }
        outBuf[30] = (byte)this.levelPercent;
        outBuf[41] = array[3];
        // Optional cell values start at byte 32. The first is written at 32 to 35 only when it
        // changes, and the second follows after a skipped byte, so it lands at 37 to 40, or at 33
        // to 36 when the first was not written; bits 8 and 4 of byte 2 mark which are present.
        int n7 = 32;
        int n8 = this.decodeValue(array[9], array[10], array[11]);
        Label_0961: {
            // An unreadable first cell keeps the last good one for position; with none seen yet it
            // is -1, which is too small to move the position.
            if (n8 == -2) {
                if (this.lastCellA == -2) {
                    n8 = -1;
                    break Label_0961;
                }
                n8 = this.lastCellA;
            }
            else if (n8 != this.lastCellA) {
                outBuf[2] |= 8;
                this.lastCellA = n8;
                outBuf[n7++] = (byte)(n8 >> 24 & 0xFF);
                outBuf[n7++] = (byte)(n8 >> 16 & 0xFF);
                outBuf[n7++] = (byte)(n8 >> 8 & 0xFF);
                outBuf[n7++] = (byte)(n8 & 0xFF);
            }
        }
        // one byte is skipped before the second cell value
        ++n7;
        final int n9 = this.decodeValue(array[12], array[13], array[14]);
        int n10 = -1;
        // An unreadable second cell falls back to the last good one, or to -1 when there is none.
        if (n9 == -2) {
            if (this.lastCellB != -2) {
                n10 = this.lastCellB;
            }
        }
        else {
            if (n9 != this.lastCellB) {
                outBuf[2] |= 4;
                this.lastCellB = n9;
                outBuf[n7++] = (byte)(n9 >> 24 & 0xFF);
                outBuf[n7++] = (byte)(n9 >> 16 & 0xFF);
                outBuf[n7++] = (byte)(n9 >> 8 & 0xFF);
                outBuf[n7++] = (byte)(n9 & 0xFF);
            }
            n10 = n9;
        }
        final int mapWidth = this.mapWidth;
        final int mapHeight = this.mapHeight;
        if (mapWidth > 0 && mapHeight > 0) {
            // Cells are numbered from 1, row by row: cell c maps to column (c-1) mod width and row
            // height-1-(c-1)/width, so on a 10 by 10 map cell 23 is x 2, y 7.
            if (n8 > 0 && n8 <= 40000) {
                final int n11 = (n8 - 1) % mapWidth;
                final int n12 = mapHeight - (n8 - 1) / mapWidth - 1;
                // x and y are checked and stored separately, so on a 10 by 10 map cell 150 still
                // moves x to 9 while its y of -5 is dropped.
                if (n11 >= 0 && n11 < mapWidth) {
                    this.posX = n11;
                }
                if (n12 >= 0 && n12 < mapHeight) {
                    this.posY = n12;
                }
            }
            // The heading points from the second cell to the stored position, in degrees from
            // atan2 within -180..180; a second cell at (2, 6) with position (2, 7) gives 90.
            if (n10 > 0 && n10 <= 40000 && this.posX >= 0 && this.posY >= 0) {
                final int n13 = (n10 - 1) % mapWidth;
                final int n14 = mapHeight - (n10 - 1) / mapWidth - 1;
                if (n13 >= 0 && n13 < mapWidth && n14 >= 0 && n14 < mapHeight) {
                    this.heading = (int)(Math.atan2(this.posY - n14, this.posX - n13) * 180.0 / Math.PI);
                }
            }
        }
        outBuf[17] = (byte)(this.posX >> 24 & 0xFF);
        outBuf[18] = (byte)(this.posX >> 16 & 0xFF);
        outBuf[19] = (byte)(this.posX >> 8 & 0xFF);
        outBuf[20] = (byte)(this.posX & 0xFF);
        outBuf[21] = (byte)(this.posY >> 24 & 0xFF);
        outBuf[22] = (byte)(this.posY >> 16 & 0xFF);
        outBuf[23] = (byte)(this.posY >> 8 & 0xFF);
        outBuf[24] = (byte)(this.posY & 0xFF);
        // Low 16 bits only. Before any heading is computed, the -200 from onRobotReady is sent.
        outBuf[25] = (byte)(this.heading >> 8 & 0xFF);
        outBuf[26] = (byte)(this.heading & 0xFF);
        return this.outBuf;
    }

    @Override
    public void onPacket(final int n, final byte[] array, final int n2, final long n3) {
        // Only byte 2 with high nibble 0x1, the header readValue writes in mode 0, is passed on;
        // any other high nibble, such as 0xE0 or 0xF0, is dropped.
        if (array == null || array.length < 3 || (array[2] & 0xF0) != 0x10) {
            return;
        }
        if (this.link != null) {
            this.link.sendData(array, n2, n3);
        }
    }

    @Override
    protected void onReset() {
        // 44.1 kHz matches the 882 samples written per frame.
        final int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        (this.track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM)).play();
    }

    @Override
    protected void onFlush() {
        if (this.track != null) {
            this.track.release();
        }
    }

    private int indicator;
    /**
     * Map size used by transform; it stays 0 until writeRaw supplies two positive values, and
     * transform skips positioning while either is 0.
     */
    private int mapWidth;
    private int mapHeight;
    private int volume;
    private int lastCellA;
    private int lastCellB;
    private int posX;
    private int posY;
    private int heading;
    private boolean playing;

    /**
     * Plays the welcome clip for a device address whose flag in the shared preferences is still
     * true, which is the default; with no address nothing happens.
     */
    @Override
    protected void onPowerOn() {
        if (this.deviceAddress == null) return;
        Context context = this.getContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences(this.getPreferencesName(), Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean(this.deviceAddress, true)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The flag is cleared before playback starts, so the clip plays at most once per
            // device address.
            editor.putBoolean(this.deviceAddress, false);
            editor.commit();
            ClipRequest clipRequest = ClipRequest.create(context, 0);
            clipRequest.setDataSource(context.getPackageName(), R.raw.welcome_albert);
            // The listener releases the request once the clip completes.
            clipRequest.setCompletionListener(new WelcomeListener(this, clipRequest));
            clipRequest.start();
        }
    }

    @Override
    public StreamReceiver convertToPhysical(FrameCallback frameCallback) {
        return null;
    }

    @Override
    public int readBoardData(byte[] arrby) {
        return 0;
    }

    /**
     * Resets per-connection state: -2 marks that no cell has been seen yet, -1 marks an unknown
     * position that blocks heading updates, and -200 is a heading outside atan2's -180..180 range.
     */
    @Override
    protected void onRobotReady() {
        this.changeFlags = 0;
        this.pendingFlags = 0;
        this.playing = false;
        this.indicator = 0;
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.volume = 0;
        this.lastCellA = -2;
        this.lastCellB = -2;
        this.posX = -1;
        this.posY = -1;
        this.heading = -200;
        this.mode = 0;
        this.modeCount = 0;
        this.pendingValue = 0;
        this.sumValue = 0;
        this.sampleCount = 0;
        this.firstSample = true;
        Arrays.fill(this.histogram, 0);
    }

    /**
     * Maps n to a drawable resource id: the exact values 0, 10 and so on up to 100 get their own
     * image, and anything else, such as 45, gets alpha_connected.
     */
    @Override
    protected int getPacketSize(int n) {
        int n2;
        switch (n) {
            default: {
                n2 = R.drawable.alpha_connected;
                break;
            }
            case 0: {
                n2 = R.drawable.alpha_connected_0;
                break;
            }
            case 10: {
                n2 = R.drawable.alpha_connected_10;
                break;
            }
            case 20: {
                n2 = R.drawable.alpha_connected_20;
                break;
            }
            case 30: {
                n2 = R.drawable.alpha_connected_30;
                break;
            }
            case 40: {
                n2 = R.drawable.alpha_connected_40;
                break;
            }
            case 50: {
                n2 = R.drawable.alpha_connected_50;
                break;
            }
            case 60: {
                n2 = R.drawable.alpha_connected_60;
                break;
            }
            case 70: {
                n2 = R.drawable.alpha_connected_70;
                break;
            }
            case 80: {
                n2 = R.drawable.alpha_connected_80;
                break;
            }
            case 90: {
                n2 = R.drawable.alpha_connected_90;
                break;
            }
            case 100: {
                n2 = R.drawable.alpha_connected_100;
                break;
            }
        }
        return n2;
    }

    /**
     * Clears only the readValue header state, volume and indicator; map size, positions, last
     * cells and the level window stay until onRobotReady.
     */
    @Override
    public void onClose() {
        this.indicator = 0;
        this.volume = 0;
        this.mode = 0;
        this.modeCount = 0;
        this.pendingValue = 0;
    }

    /**
     * Parses one command block and adds its values into current, clamping each slot, so several
     * blocks within one frame sum until applyMode clears them; a block shorter than its flags
     * require is ignored entirely.
     */
    @Override
    public void writeRaw(byte[] arrby) {
        if (arrby == null || arrby.length < 3) {
            return;
        }
        // Bytes needed are 3 header bytes, 960 audio bytes when byte 0 has 0x40, and 14 fixed
        // bytes, then 2 spare bytes plus 1 indicator byte and 8 map bytes as flagged. Without
        // audio, a block with indicator and map needs 28 bytes; byte 989 for volume is checked on
        // its own.
        int needed = 3 + ((arrby[0] & 64) != 0 ? 960 : 0) + 14;
        if ((arrby[1] & 16) != 0) {
            needed += 2 + ((arrby[1] & 32) != 0 ? 1 : 0) + 8;
        } else if ((arrby[1] & 32) != 0) {
            needed += 2;
        }
        if (arrby.length < needed) {
            return;
        }
        int[] arrn = this.current;
        int n = 3;
        int n2 = 0;
        if ((arrby[0] & 64) != 0) {
            n2 = 1073741824;
            // 480 signed 16-bit samples added to the current frame
            for (int i = 0; i < 480; ++i) {
                // The high byte keeps its sign, so each sample is signed 16-bit; 30000 already
                // stored plus 0x10, 0x00 (4096) clamps to 32767.
                int n3 = arrn[i] + (arrby[n++] << 8 | arrby[n++] & 255);
                if (n3 < Short.MIN_VALUE) {
                    n3 = Short.MIN_VALUE;
                } else if (n3 > Short.MAX_VALUE) {
                    n3 = Short.MAX_VALUE;
                }
                arrn[i] = n3;
            }
        }
        // Sent as unsigned, with 100 meaning no change; 0x00, 0x96 adds 50.
        int n4 = arrn[480] + (-100 + ((arrby[n++] & 255) << 8 | arrby[n++] & 255));
        if (n4 < -100) {
            n4 = -100;
        } else if (n4 > 200) {
            n4 = 200;
        }
        arrn[480] = n4;
        int n5 = (arrby[n++] & 255) + arrn[481];
        if (n5 < 0) {
            n5 = 0;
        } else if (n5 > 100) {
            n5 = 100;
        }
        arrn[481] = n5;
        // Slots 482 and 483 add a signed byte: 90 plus 0x14 gives 110, clamped to 100, and 0xEC
        // subtracts 20.
        int n6 = arrn[482] + (int)arrby[n++];
        if (n6 < -100) {
            n6 = -100;
        } else if (n6 > 100) {
            n6 = 100;
        }
        arrn[482] = n6;
        int n7 = arrn[483] + (int)arrby[n++];
        if (n7 < -100) {
            n7 = -100;
        } else if (n7 > 100) {
            n7 = 100;
        }
        arrn[483] = n7;
        int n8 = 0;
        while (n8 < 3) {
            int n9 = arrn[n8 + 484] + (arrby[n++] & 255);
            if (n9 < 0) {
                n9 = 0;
            } else if (n9 > 255) {
                n9 = 255;
            }
            arrn[n8 + 484] = n9;
            ++n8;
        }
        for (int i = 0; i < 3; ++i) {
            int n10 = arrn[i + 487] + (arrby[n++] & 255);
            if (n10 < 0) {
                n10 = 0;
            } else if (n10 > 255) {
                n10 = 255;
            }
            arrn[i + 487] = n10;
        }
        int n11 = arrn[490] + (arrby[n++] & 255);
        if (n11 < 0) {
            n11 = 0;
        } else if (n11 > 100) {
            n11 = 100;
        }
        arrn[490] = n11;
        // A zero here resets slot 491 instead of adding; any other value is added and capped at
        // 2500.
        int n12 = (arrby[n++] & 255) << 8 | arrby[n++] & 255;
        if (n12 == 0) {
            arrn[491] = 0;
        } else {
            int n13 = n12 + arrn[491];
            if (n13 < 0) {
                n13 = 0;
            } else if (n13 > 2500) {
                n13 = 2500;
            }
            arrn[491] = n13;
        }
        // one byte is skipped here
        ++n;
        // Indicator is 0 or 1 and is also kept for readValue.
        if ((arrby[1] & 32) != 0) {
            n2 |= 2097152;
            int n14 = arrby[n++] & 255;
            if (n14 < 0) {
                n14 = 0;
            } else if (n14 > 1) {
                n14 = 1;
            }
            arrn[492] = n14;
            this.indicator = n14;
        }
        // one byte is skipped here
        ++n;
        if ((arrby[1] & 16) != 0) {
            n2 |= 1048576;
            // A big-endian 32-bit value with the top bit set reads as negative and is stored as 0.
            int n14 = (arrby[n++] & 255) << 24 | (arrby[n++] & 255) << 16 | (arrby[n++] & 255) << 8 | arrby[n++] & 255;
            if (n14 < 0) {
                n14 = 0;
            } else if (n14 > 2147480000) {
                n14 = 2147480000;
            }
            arrn[493] = n14;
            int n15 = (arrby[n++] & 255) << 24 | (arrby[n++] & 255) << 16 | (arrby[n++] & 255) << 8 | arrby[n++] & 255;
            if (n15 < 0) {
                n15 = 0;
            } else if (n15 > 2147480000) {
                n15 = 2147480000;
            }
            arrn[494] = n15;
            // The map size used by transform changes only when both dimensions are positive.
            if (n14 > 0 && n15 > 0) {
                this.mapWidth = n14;
                this.mapHeight = n15;
            }
        }
        // changeFlags is cleared by getRawData and pendingFlags by applyMode.
        this.changeFlags |= n2;
        this.pendingFlags = n2 | this.pendingFlags;
        // Volume depends on the block's length alone. It is set, not added, and capped at 88, and
        // it raises only changeFlags, so applyMode ignores it.
        if (arrby.length > 989 && (arrby[2] & 1) != 0) {
            this.changeFlags |= 256;
            int n16 = arrby[989] & 255;
            if (n16 < 0) {
                n16 = 0;
            } else if (n16 > 88) {
                n16 = 88;
            }
            this.volume = arrn[495] = n16;
        }
    }
}
