/*
 * Calls startBinding on the callbacks captured at post time; it is the first of the loader's four
 * posted tasks. It is skipped when validCallbacks returns null.
 */
package org.welmetra.android.launcher;

class CallbackFinishTask implements Runnable {

    private final LauncherCallbacks callbacks;
    final LauncherLoader loader;

    CallbackFinishTask(LauncherLoader loader, LauncherCallbacks callback) {
        this.loader = loader;
        callbacks = callback;
    }

    public void run() {
        LauncherCallbacks callbackDelegate = this.loader.validCallbacks(this.callbacks);
        if (callbackDelegate != null)
            callbackDelegate.startBinding();
    }
}
