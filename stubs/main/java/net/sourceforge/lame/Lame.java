/*
 * Stand-in for net.sourceforge.lame.Lame, a JNI wrapper around the native LAME MP3 encoder
 * (libmp3lame), which is not in the tree. It offers the four static calls the robot handlers make
 * and hands the encoding on to the pure-Java encoder of de.sciss:jump3r. Like the wrapper, it
 * keeps one encoder for the whole process.
 */
package net.sourceforge.lame;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class Lame {
    private static LameEncoder encoder;
    private static int channels;
    private static byte[] pcm = new byte[0];

    /**
     * Opens an encoder for 16-bit samples that writes MP3 at outRate, 32 kbit/s, constant rate.
     */
    public static synchronized void initializeEncoder(int inRate, int outRate, int channels) {
        closeEncoder();
        Lame.channels = channels;
        AudioFormat format = new AudioFormat(inRate, 16, channels, true, false);
        encoder = new LameEncoder(format, 32, channels == 1 ? LameEncoder.CHANNEL_MODE_MONO
                : LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false);
        encoder.setTargetFormat(new AudioFormat(outRate, 16, channels, true, false));
    }

    /**
     * Encodes count samples per channel into mp3 and returns the bytes written, 0 while the
     * encoder still collects samples for a frame. A mono encoder reads only left.
     */
    public static synchronized int encode(short[] left, short[] right, int count, byte[] mp3, int size) {
        if (encoder == null) {
            return 0;
        }
        int length = count * channels * 2;
        if (pcm.length < length) {
            pcm = new byte[length];
        }
        for (int i = 0, j = 0; i < count; i++) {
            j = put(left[i], j);
            if (channels == 2) {
                j = put(right[i], j);
            }
        }
        return encoder.encodeBuffer(pcm, 0, length, mp3);
    }

    private static int put(short sample, int index) {
        pcm[index++] = (byte) sample;
        pcm[index++] = (byte) (sample >> 8);
        return index;
    }

    /**
     * Writes the frames still held by the encoder and returns their length.
     */
    public static synchronized int flushEncoder(byte[] mp3, int size) {
        return encoder == null ? 0 : encoder.encodeFinish(mp3);
    }

    public static synchronized void closeEncoder() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
