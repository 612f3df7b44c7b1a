/*
 * Handles queued run messages on the handler's thread: reads the package and class name extras
 * from the message's intent and forwards them to the receiver to launch.
 */
package org.welmetra.android.launcher;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * {@link Handler} for launching applications by internal commands.
 */
final class RunActionHandler extends Handler {

    /** Weak reference to parent. */
    private final WeakReference receiverRef;

    /**
     * Creates the handler.
     * 
     * @param receiver Launcher receiver.
     */
    RunActionHandler(final RunActionReceiver receiver) {
        // Held weakly so a pending message does not keep the receiver reachable; messages arriving
        // after it is collected are dropped.
        this.receiverRef = new WeakReference(receiver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleMessage(final Message message) {
        final Intent intent = (Intent) message.obj;
        if (intent != null) {
            final RunActionReceiver receiver = (RunActionReceiver) this.receiverRef.get();
            if (receiver != null) {
                final String packageName = intent.getStringExtra("roboid.intent.extra.PACKAGE_NAME");
                final String className = intent.getStringExtra("roboid.intent.extra.CLASS_NAME");
                // Either extra may be null; launchByName launches nothing without a package name.
                receiver.launchByName(packageName, className);
            }
        }
    }
}
