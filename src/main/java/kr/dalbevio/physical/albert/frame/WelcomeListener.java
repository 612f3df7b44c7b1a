/*
 * Releases the clip request that onPowerOn started once the clip finishes, using the request given
 * at construction rather than the callback's argument.
 */
package kr.dalbevio.physical.albert.frame;

import org.welmetra.android.clip.ClipRequest;
import org.welmetra.android.clip.CompletionListener;

class WelcomeListener implements CompletionListener {
    final AlbertSchoolHandler owner;
    private final ClipRequest request;

    WelcomeListener(final AlbertSchoolHandler owner, final ClipRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void onCompletion(final ClipRequest clipRequest) {
        this.request.release();
    }
}
