/*
 * Completion hook for the welcome clip started in onPowerOn.
 */
package kr.dalbevio.physical.albert.pop;

import org.welmetra.android.clip.ClipRequest;
import org.welmetra.android.clip.CompletionListener;

class WelcomeDoneListener implements CompletionListener {

    final AlbertPopHandler handler;
    private final ClipRequest clipRequest;

    WelcomeDoneListener(AlbertPopHandler handler, ClipRequest request) {
        this.handler = handler;
        this.clipRequest = request;
    }

    @Override
    public void onCompletion(ClipRequest request) {
        // Releases the request given at construction, not the one passed to this callback.
        clipRequest.release();
    }
}
