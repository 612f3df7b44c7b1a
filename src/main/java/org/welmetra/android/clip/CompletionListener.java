package org.welmetra.android.clip;

/**
 * Called from ClipHandler only for a broadcast whose request code matches.
 */
public interface CompletionListener {

    /**
     * Callback method to be invoked when playback of a clip has completed.
     * @param req The ClipRequest object of the clip.
     */
    public void onCompletion(ClipRequest req);
}
