/*
 * Does nothing when run; the loader posts it between the bind-all and finish tasks.
 */
package org.welmetra.android.launcher;

class CallbackNoopTask implements Runnable {
    final LauncherLoader loader;

    CallbackNoopTask(LauncherLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
    }
}
