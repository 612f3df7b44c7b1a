package org.welmetra.android.clip;

/**
 * Called from ClipHandler with a nonzero error type for a matching request.
 */
public interface ErrorListener {

    /**
     * Callback method to be invoked when an error occurred for a 
     * ClipRequest.
     * @param req The ClipRequest object of the clip.
     * @param type The type of error. 
     */
    public void onError(ClipRequest req, int type);
}
