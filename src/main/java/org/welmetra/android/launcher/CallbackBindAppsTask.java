/*
 * Delivers LauncherModel.desktopItems to bindAllItems on the callbacks captured at post time. The
 * call is skipped when validCallbacks returns null because the loader stopped or the callbacks
 * were replaced.
 */
package org.welmetra.android.launcher;

class CallbackBindAppsTask implements Runnable {

    private final LauncherCallbacks callbacks;
    final LauncherLoader loader;

    CallbackBindAppsTask(LauncherLoader loader, LauncherCallbacks callback) {
        this.loader = loader;
        callbacks = callback;
    }

    public void run() {

        LauncherCallbacks callbackDelegate = this.loader
                .validCallbacks(this.callbacks);

        if (callbackDelegate != null)
            callbackDelegate.bindAllItems(LauncherModel.desktopItems);
    }
}
