/*
 * Connects a Bluetooth robot link to a native library, which does all frame parsing, encoding and
 * packet building through the n-numbered methods, and to Java-side audio output. Data passed to
 * writeRaw is decoded into pendingValues and flags. Each applyMode call snapshots those values
 * into sharedValues under lock, renders one 882-sample block from the received samples plus an
 * optional sawtooth tone, writes it to the AudioTrack made in onReset, and clears the pending
 * values. readValue reads the snapshot back through native code. Packets arrive through the
 * PacketParser into onPacket, and three ClipDecoder readers share readBuffer and outputBuffer.
 */
package kr.dalbevio.physical.albert.pop;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Arrays;

import kr.dalbevio.physical.BluetoothRobotService;
import kr.dalbevio.physical.FrameCallback;
import kr.dalbevio.physical.FramePacketListener;
import kr.dalbevio.physical.PacketParser;
import kr.dalbevio.physical.StreamReceiver;

import org.welmetra.android.clip.ClipDecoder;
import org.welmetra.android.clip.ClipRequest;
import org.welmetra.android.util.ChannelManager;
import org.welmetra.android.launcher.R;

final class AlbertPopHandler extends BluetoothRobotService implements FramePacketListener {

    static {
        // Loaded once when the class initializes, so the native methods are bound before the
        // constructor calls n1.
        System.loadLibrary("albertpophandler");
    }

    private native void n1();

    AlbertPopHandler(Context context, String mac) {
        super(context, mac);
        n1();
    }

    @Override
    public boolean hasPowerOffPacket() {
        return false;
    }

    @Override
    public boolean needsStopPacket() {
        return false;
    }

    private boolean playing;
    private AudioTrack audioTrack;

    /**
     * Filled by n5 in writeRaw and zeroed by applyMode after each block. applyMode reads indices 0
     * to 479 as samples, 480 as an amplitude offset and 490 as the tone period.
     */
    private int[] pendingValues = new int[492];
    /**
     * Copied in applyMode and read in readValue only while holding lock, so a reader never sees a
     * half-copied array.
     */
    private int[] sharedValues = new int[492];
    /**
     * Private copy handed to n4, so the native conversion runs outside the lock.
     */
    private int[] outputValues = new int[492];
    private FrameCallback callback;
    /**
     * Reused for every transform result; the same array is returned each time.
     */
    private byte[] replyBuffer = new byte[13];

    @Override
    public int parseFrameRange(byte[] buffer, int offset, int length) {
        // The native parser reports a boolean: success maps to 8 and failure to 0. The other
        // wrappers below follow this pattern with their own fixed counts.
        return n10(buffer, offset, length) ? 8 : 0;
    }

    private native boolean n10(byte[] buffer, int offset, int length);

    @Override
    public int parseFrameSegment(byte[] buffer, int offset, int length, int segmentCount) {
        return n17(buffer, offset, length, segmentCount) ? 9 : 0;
    }

    private native boolean n17(byte[] buffer, int offset, int length, int segmentCount);

    @Override
    public int parseFrame(byte[] buffer, int length) {
        return n11(buffer, length) ? 7 : 0;
    }

    private native boolean n11(byte[] buffer, int length);

    /**
     * Built once with this object as its listener, so parsed packets come back through onPacket.
     */
    private final PacketParser commandState = new PacketParser(this);

    @Override
    public StreamReceiver convertToPhysical(FrameCallback callback) {
        // Replaces any earlier callback and calls reset on the one shared parser; every caller
        // gets the same instance.
        this.callback = callback;
        commandState.reset();
        return commandState;
    }

    private Object lock = new Object();
    /**
     * At 44100 Hz, 882 samples is 20 ms of audio, which is the size of every block applyMode
     * writes.
     */
    private short[] waveBuffer = new short[882];
    /**
     * One cycle of the sawtooth tone, rebuilt whenever a new positive period arrives.
     */
    private short[] periodWave = new short[882];
    /**
     * Read position in periodWave, kept between calls so the tone continues without a phase jump
     * at block edges.
     */
    private int periodIndex = 0;
    private int lastPeriod = 0;

    @Override
    public void applyMode(int mode) {
        synchronized (lock) {
            System.arraycopy(pendingValues, 0, sharedValues, 0, 492);
        }

        // Rebuild the tone table when the requested period changes
        int period = pendingValues[490];
        if (period > 0 && period != lastPeriod) {
            // The table holds 44100 / period entries ramping from 0 toward 1000, so the tone
            // repeats period times per second. For 441 the factor is 100: entries 0, 10 and so on
            // up to 990 give a 441 Hz sawtooth.
            float factor = 44100.0F / (float) period;
            int size = (int) factor;
            periodWave = new short[size];
            short[] wave = periodWave;
            for (int i = 0; i < size; ++i) {
                wave[i] = (short) (1000 * i / factor);
            }
            periodIndex = 0;
        }
        // This is stored even when the period is 0, so resending a positive period after a pause
        // rebuilds the table and restarts it from entry 0.
        lastPeriod = period;

        // Bit 0 of the flags returned by n5 marks a received sample block. Clearing every flag
        // here means each block is rendered only once.
        if ((pendingFlags & 0x1) != 0) {
            pendingFlags = 0;
            playing = true;
            // The amplitude is a percentage offset from 100: a stored 0 keeps samples unchanged,
            // -50 halves them and 100 doubles them.
            int amplitude = pendingValues[480] + 100;
            short[] output = waveBuffer;
            // Interpolate the received samples up to 882 output samples
            output[0] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, pendingValues[0] * amplitude / 100));
            // This equals 479/881, so position moves from sample 0 to sample 479 across outputs 0
            // to 881, stretching 480 inputs linearly to 882. At i = 1, position 0.5437 takes 54
            // percent of the step from sample 0 to sample 1. The endpoints are set outside the
            // loop, so index + 1 stays at or below 479.
            float ratio = 0.54370034F;
            float position = ratio;
            for (int i = 1; i < 881; ++i) {
                int index = (int) position;
                int value = pendingValues[index];
                output[i] = (short) Math.max(-32768.0F, Math.min(32767.0F, ((position - index) * (pendingValues[index + 1] - value) + value) * amplitude / 100.0F));
                position += ratio;
            }
            output[881] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, pendingValues[479] * amplitude / 100));
            // The tone is mixed over the samples, starting at periodIndex and wrapping at the
            // table length.
            if (period > 0) {
                int j = periodIndex;
                short[] waveform = periodWave;
                int wavelength = waveform.length;
                for (int i = 0; i < 882; ++i) {
                    output[i] += waveform[j];
                    ++j;
                    j %= wavelength;
                }
                periodIndex = j;
            }
            // Without an AudioTrack from onReset, the block is rendered but not played.
            if (audioTrack != null) {
                audioTrack.write(output, 0, 882);
            }
        } else {
            // With no new samples, a positive period still plays the tone alone, so it keeps
            // sounding between blocks.
            if (period > 0) {
                playing = true;
                int index = periodIndex;
                short[] output = waveBuffer;
                short[] waveform = periodWave;
                int wavelength = waveform.length;
                for (int i = 0; i < 882; ++i) {
                    output[i] = waveform[index];
                    ++index;
                    index %= wavelength;
                }
                periodIndex = index;
                if (audioTrack != null) {
                    audioTrack.write(output, 0, 882);
                }
            } else if (playing) {
                playing = false;
                if (audioTrack != null) {
                    audioTrack.flush();
                }
            }
        }
        // Cleared so that a call with no new writeRaw data sees zero samples, amplitude and
        // period; the tone stops unless its period is sent again.
        Arrays.fill(pendingValues, 0);
    }

    @Override
    public void onPacket(int type, byte[] payload, int length, long timestamp) {
        switch (type) {
            case 6:
                if (callback != null) {
                    callback.onPacket(1, payload, length, timestamp);
                }
                break;
            case 20:
                if (callback != null) {
                    callback.onPacket(2, payload, length, timestamp);
                }
                break;
            default:
                break;
            case 31:
                ChannelManager hub = getChannelManager();
                if (hub != null) {
                    // Expects at least two bytes. Bytes 0 and 1 become separate arguments and the
                    // rest is copied into a buffer that is reused while the size stays the same; a
                    // 10-byte payload broadcasts bytes 0 and 1 plus an 8-byte array.
                    int size = length - 2;
                    if (this.payload == null || this.payload.length != size) {
                        this.payload = new byte[size];
                    }
                    System.arraycopy(payload, 2, this.payload, 0, size);
                    hub.broadcastEvent(5, payload[0], payload[1], this.payload);
                }
                break;
        }
    }

    private byte[] payload;

    @Override
    public byte[] transform(byte[] input) {
        // A null input or one shorter than 32 bytes leaves the buffer untouched, so the previous
        // reply is returned again.
        if (input != null && input.length >= 32) {
            n2(replyBuffer, input);
        }
        return replyBuffer;
    }

    @Override
    public int writeData(byte[] output, int offset) {
        return n12(output, offset) ? 7 : 0;
    }

    @Override
    public int writeData(byte[] output, int offset, int length) {
        return n16(output, offset, length) ? 8 : 0;
    }

    @Override
    protected void onPowerOn() {
        // Only the first power-on for an address plays the welcome clip. The flag is stored under
        // the address with a default of true and is committed as false before playback starts, so
        // later power-ons skip the clip.
        String addr = this.address;
        if (addr == null) {
            return;
        }
        Context context = getContext();
        SharedPreferences sp = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        boolean isFirst = sp.getBoolean(this.address, true);
        if (isFirst) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(this.address, false);
            editor.commit();
            ClipRequest request = ClipRequest.create(context, 0);
            request.setDataSource(context.getPackageName(), R.raw.welcome_albert);
            request.setCompletionListener(new WelcomeDoneListener(AlbertPopHandler.this, request));
            request.start();
        }
    }

    private native boolean n13(byte[] output, int key);

    private native boolean n16(byte[] output, int offset, int length);

    private native boolean n12(byte[] output, int offset);

    @Override
    public int readValue(byte[] output, int key) {
        return n13(output, key) ? 7 : 0;
    }

    @Override
    public int readValue(byte[] output) {
        // Copies under the same lock that applyMode uses, then converts outside it; the result is
        // always reported as 22.
        synchronized (lock) {
            System.arraycopy(sharedValues, 0, outputValues, 0, 492);
        }
        n4(output, outputValues);
        return 22;
    }

    @Override
    public int getDeviceId() {
        SharedPreferences sp = getContext().getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE);
        // Returns the integer stored under preferences_robot_volume, or 90 when none is stored.
        return sp.getInt("preferences_robot_volume", 90);
    }

    @Override
    public int readSensorData(byte[] output) {
        return n8(output) ? 6 : 0;
    }

    @Override
    public int readMotorData(byte[] output) {
        return n14(output) ? 8 : 0;
    }

    @Override
    public int readBoardData(byte[] output) {
        return n9(output) ? 6 : 0;
    }

    @Override
    public int readStatus(byte[] output) {
        return n18(output) ? 6 : 0;
    }

    @Override
    public int parseMessage(byte[] buffer) {
        return n15(buffer) ? 6 : 0;
    }

    private native boolean n8(byte[] input);

    private native boolean n9(byte[] input);

    private native boolean n14(byte[] input);

    private native boolean n15(byte[] input);

    private native boolean n18(byte[] input);

    @Override
    public int getStatus() {
        return 2;
    }

    @Override
    protected int getPacketSize(int level) {
        // Only exact multiples of 10 from 0 to 100 have their own drawable. Any other level, such
        // as 35 or -10, returns alpha_connected.
        int resId;
        switch (level) {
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
                break;
            default:
                resId = R.drawable.alpha_connected;
                break;
        }
        return resId;
    }

    private int pendingFlags;

    @Override
    public void onOpen() {

    }

    @Override
    public void onClose() {

    }

    private PopStreamReader popReader;
    private AlbertStreamReader albertReader;
    private AlphaStreamReader alphaReader;

    @Override
    protected ClipDecoder createDevice(String category, String serial) {
        ClipDecoder device = null;
        if (category != null && serial != null) {
            if (category.equals("kr.dalbevio.physical.albert.pop")) {
                if (popReader == null) {
                    popReader = new PopStreamReader(this);
                }
                device = popReader;
            } else if (category.equals("kr.dalbevio.physical.albert")) {
                if (albertReader == null) {
                    albertReader = new AlbertStreamReader(this);
                }
                device = albertReader;
            } else if (category.equals("kr.dalbevio.physical.alpha")) {
                if (alphaReader == null) {
                    alphaReader = new AlphaStreamReader(this);
                }
                device = alphaReader;
            }
        }
        return device;
    }

    private native void n4(byte[] input, int[] output);

    private native int n5(byte[] input, int[] values);

    @Override
    public void writeRaw(byte[] data) {
        if (data != null) {
            // n5 decodes into pendingValues and returns flags, which accumulate until applyMode
            // consumes them.
            int flags = n5(data, pendingValues);
            pendingFlags |= flags;
        }
    }

    final native void n19(byte[] output, byte[] input);

    private native void n2(byte[] output, byte[] input);

    final native void n20(byte[] output, byte[] input);

    private native void n3(byte[] output, int[] input);

    @Override
    public byte[] getRawData() {
        // Encodes the pending values into outputBuffer, the same array the stream readers fill, so
        // a later decode overwrites this result.
        n3(outputBuffer, pendingValues);
        return outputBuffer;
    }

    /**
     * Scratch input shared by the stream readers, reallocated only when the incoming size changes.
     */
    byte[] readBuffer;
    byte[] outputBuffer = new byte[977];

    final native void n6(byte[] output, byte[] input);

    @Override
    protected void onRobotReady() {
        // Setting lastPeriod to 0 makes the next positive period rebuild the tone table.
        this.playing = false;
        this.periodIndex = 0;
        this.lastPeriod = 0;
    }

    @Override
    protected int getBatteryIndex() {
        return 12;
    }

    @Override
    protected void onReset() {
        // Starts playback at once so later stream-mode writes from applyMode play as they arrive;
        // the buffer uses the platform minimum for this format.
        int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // 44100 Hz, matching the 882-sample blocks.
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        this.audioTrack.play();
    }

    @Override
    protected void onFlush() {
        // The null check covers a flush that comes before any reset.
        if (this.audioTrack != null) {
            this.audioTrack.release();
        }
    }

    @Override
    protected String getCategory() {
        return "kr.dalbevio.physical.albert.pop";
    }
}
