/*
 * Calls finishBinding on the callbacks captured at post time, as the last of the loader's four
 * posted tasks. It is skipped when validCallbacks rejects the callbacks because the loader stopped
 * or they changed.
 */
package org.welmetra.android.launcher;

class CallbackResumeTask implements Runnable {

    final LauncherLoader loader;
    private final LauncherCallbacks callbacks;

    CallbackResumeTask(LauncherLoader loader, LauncherCallbacks callback) {
        this.loader = loader;
        callbacks = callback;
    }

    public void run() {
        LauncherCallbacks callbackDelegate = this.loader
                .validCallbacks(this.callbacks);
        if (callbackDelegate != null) {
            callbackDelegate.finishBinding();
        }
    }
}
