package org.welmetra.android.action;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Background {@link Thread} that continuously samples the device microphone
 * and reports the sound level to the enclosing {@link ActionMicrophone}.
 *
 * <p>Audio is captured at 44100 Hz, 16-bit PCM, mono. For each read buffer the
 * RMS amplitude is computed and converted to a dBFS value clamped to
 * [-100, 0], which is stored in {@link ActionMicrophone#level} under
 * {@link ActionMicrophone#levelLock}.
 */
class MicrophoneRecorder extends Thread
{
    final ActionMicrophone microphone;

    /** {@code true} once {@link #requestStop()} has been called. */
    private volatile boolean stopped = false;

    MicrophoneRecorder(ActionMicrophone microphone)
    {
        super();
        this.microphone = microphone;
    }

    /**
     * Signals the recording loop to exit. The thread releases the
     * AudioRecord itself once the loop has ended.
     */
    void requestStop()
    {
        this.stopped = true;
    }

    @Override
    public void run()
    {
        int sampleRate = 44100;

        // Allocate a buffer that is 3× the minimum size to absorb latency.
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize reports failure as a negative value, which stays negative after
        // tripling, so the check below still catches it.
        bufferSize *= 3;
        if (bufferSize <= 0)
        {
            microphone.notifyError(-4);
            return;
        }

        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (rec.getState() != AudioRecord.STATE_INITIALIZED)
        {
            rec.release();
            microphone.notifyError(-4);
        }
        else
        {
            short[] buffer = new short[bufferSize];
            double lev;        // dBFS level for the current buffer

            rec.startRecording();

            // Reads that return zero or a negative error code are skipped, and the loop reads
            // again until a stop is requested.
            while (!this.stopped)
            {
                // Sample the audio buffer
                int read = rec.read(buffer, 0, bufferSize);
                if (read > 0)
                {
                    // Calculate RMS
                    if (this.stopped)
                        break;
                    double sum = 0;      // linear sum
                    double sqsum = 0;    // linear sum of squares
                    for (int c = 0; c < read; c++)
                    {
                        sum += buffer[c];
                        // This is int arithmetic; the largest square, 32768 × 32768 = 1073741824,
                        // still fits in an int.
                        sqsum += buffer[c] * buffer[c];
                    }
                    // The stop flag is rechecked between stages, so a stop request ends the loop
                    // without finishing or publishing the level.
                    if (this.stopped)
                        break;
                    // Variance is the mean of squares minus the squared mean, which removes any DC
                    // offset. A constant buffer gives 0, log10 turns that into -Infinity, and the
                    // clamp below makes it -100.
                    lev = (sqsum - (sum * sum / read)) / read;
                    // Dividing by full-scale power puts a full-scale square wave near 0 dB.
                    lev /= 32768.0 * 32768.0;
                    lev = 10 * Math.log10(lev);
                    lev += 0.6; // Small fixed offset of 0.6 dB

                    // Limit to dBFS
                    if (lev < -100)
                        lev = -100;
                    else if (lev > 0)
                        lev = 0;

                    // Publish the level
                    if (this.stopped)
                        break;
                    synchronized (microphone.levelLock)
                    {
                        // Only the most recent buffer's level is kept.
                        microphone.level[0] = (float) lev;
                    }
                }
            }
            // The AudioRecord is stopped and released here on the recording thread, once the loop
            // ends.
            rec.stop();
            rec.release();
        }
    }
}
