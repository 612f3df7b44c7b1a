/*
 * Relays a SpeechRecognizer session to an ActionVoiceRecognition. Start, end and readiness become
 * notifyState codes, and errors become negative notifyError codes. Results and RMS levels are
 * stored in the recognition's fields under its lock.
 */
package org.welmetra.android.action;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/** Forwards speech recognizer callbacks to the enclosing {@link ActionVoiceRecognition}. */
class VoiceRecognitionListener implements RecognitionListener
{
    final ActionVoiceRecognition recognition;

    VoiceRecognitionListener(ActionVoiceRecognition recognition)
    {
        this.recognition = recognition;
    }

    @Override
    public void onBeginningOfSpeech()
    {
        recognition.notifyState(101);
    }

    @Override
    public void onBufferReceived(byte[] audioBytes)
    {
    }

    @Override
    public void onEndOfSpeech()
    {
        recognition.notifyState(103);
    }

    @Override
    public void onError(int errcode)
    {
        int error = 0;
        // Each listed error maps to minus 100 minus the platform code, so ERROR_NO_MATCH (7)
        // becomes -107; any other code leaves error at 0, and nothing is reported.
        switch (errcode)
        {
            case SpeechRecognizer.ERROR_AUDIO: // 3
                error = -103;
                break;
            case SpeechRecognizer.ERROR_CLIENT: // 5
                error = -105;
                break;
            case SpeechRecognizer.ERROR_NETWORK: // 2
                error = -102;
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: // 1
                error = -101;
                break;
            case SpeechRecognizer.ERROR_NO_MATCH: // 7
                error = -107;
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: // 8
                error = -108;
                break;
            case SpeechRecognizer.ERROR_SERVER: // 4
                error = -104;
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: // 6
                error = -106;
                break;
        }
        if (error != 0)
            recognition.notifyError(error);
    }

    @Override
    public void onEvent(int arg0, Bundle arg1)
    {
    }

    @Override
    public void onPartialResults(Bundle partialResults)
    {
    }

    @Override
    public void onReadyForSpeech(Bundle arg0)
    {
        recognition.notifyState(105);
    }

    @Override
    public void onResults(Bundle results)
    {
        // A null or empty list leaves results and the flag as they were, but complete is still
        // called below.
        ArrayList list = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list != null && list.size() > 0)
        {
            synchronized (recognition.lock)
            {
                // The flag bit and the copied String array are set together under the lock, so a
                // reader holding the lock sees both or neither.
                recognition.fieldFlags |= 8388608;
                recognition.results = (String[])list.toArray(new String[]{});
            }
        }
        recognition.complete();
    }

    @Override
    public void onRmsChanged(float rmsdB)
    {
        // Each callback overwrites confidence[0] with the latest RMS value in dB.
        synchronized (recognition.lock)
        {
            recognition.confidence[0] = rmsdB;
        }
    }
}
