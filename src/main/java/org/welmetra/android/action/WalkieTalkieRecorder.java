/*
 * Records 20 ms chunks of mono 16-bit audio, scales each chunk by the talkie's current volume,
 * resamples it to 480 samples and appends it as an int array to talkie.queue. It tries 24000 Hz
 * first and falls back to 44100 Hz, and any setup failure reports -4 through notifyError.
 * requestStop sets a volatile flag that the loop checks after each read and before queueing, after
 * which the thread stops and releases the recorder itself.
 */
package org.welmetra.android.action;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

class WalkieTalkieRecorder extends Thread
{
    final ActionWalkieTalkie talkie;
    private volatile boolean stopped = false;

    WalkieTalkieRecorder(ActionWalkieTalkie talkie)
    {
        super();
        this.talkie = talkie;
    }

    void requestStop()
    {
        stopped = true;
    }

    @Override
    public void run()
    {
        // First choice 24000 Hz, second choice 44100 Hz.
        int sampleRate = 24000;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int chunkSize = 480;  // 20ms of 24000Hz audio
        bufferSize *= 3;
        int source = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        // getMinBufferSize returns a negative value on failure, which stays non-positive after
        // tripling, so this test catches a device that can't record at 24000 Hz.
        if (bufferSize <= 0)
        {
            sampleRate = 44100;
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            chunkSize = 882;    // 20ms of 44100Hz audio
            bufferSize *= 3;
            if (bufferSize <= 0)
            {
                talkie.notifyError(-4);
                return;
            }
        }

        AudioRecord rec = new AudioRecord(source, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (rec.getState() != AudioRecord.STATE_INITIALIZED)
        {
            rec.release();
            talkie.notifyError(-4);
        }
        else
        {
            short[] buffer = new short[chunkSize];
            rec.startRecording();

            while (!stopped)
            {
                // Sample the audio buffer
                int read = rec.read(buffer, 0, chunkSize);
                if (stopped)
                    break;
                // Short reads are dropped whole, so every queued array holds exactly 480 samples.
                if (read == chunkSize)
                {
                    // Get the current volume out of the queueLock
                    float vol;
                    synchronized (talkie.queueLock)
                    {
                        vol = talkie.lastVolume;
                    }

                    // Queue the audio
                    int[] audio = new int[480];
                    // lastVolume acts as a percentage: 100 leaves samples unchanged and 50 halves
                    // them.
                    vol /= 100;
                    if (chunkSize == 480)
                    {
                        for (int c = 0; c < 480; c++)
                            audio[c] = (int)(buffer[c] * vol);
                    }
                    else
                    {
                        audio[0] = (int)(buffer[0] * vol);
                        // Linear interpolation with step 881/479 maps output index c to input
                        // position c × 1.839, so c = 1 blends buffer[1] and buffer[2] at 0.84. The
                        // endpoints are copied directly, so output 479 lands exactly on input 881.
                        float i = 1.8392484f;  // (881 / 479)
                        for (int c = 1; c < 479; c++, i += 1.8392484f)
                        {
                            int b = (int)i;
                            short buf = buffer[b];
                            audio[c] = (int)(((buffer[b + 1] - buf) * (i - b) + buf) * vol);
                        }
                        audio[479] = (int)(buffer[881] * vol);
                    }
                    if (stopped)
                        break;
                    synchronized (talkie.queue)
                    {
                        talkie.queue.add(audio);
                    }
                }
            }
            rec.stop();
            rec.release();
        }
    }
}
