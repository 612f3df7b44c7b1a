/*
 * Fires the screensaver when the delayed message 1 arrives. It holds the controller weakly so that
 * a pending message does not keep it alive; if the controller has been collected, the message is
 * dropped.
 */
package org.welmetra.android.idle;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class IdleHandler extends Handler {
    private final WeakReference owner;
    
    IdleHandler(final IdleController ref) {
        this.owner = new WeakReference(ref);
    }
    
    @Override
    public void handleMessage(final Message message) {
        switch (message.what) {
            case 1: {
                final IdleController idleController = (IdleController)this.owner.get();
                if (idleController != null) {
                    idleController.launchScreensaver();
                    break;
                }
                break;
            }
        }
    }
}
