/*
 * Hands a list of items, together with the model's static folders, to bindFolders. This happens
 * only if the callbacks captured when the task was posted are still the registered ones; otherwise
 * the run does nothing.
 */
package org.welmetra.android.launcher;

import java.util.ArrayList;

class BindRemovedItemsTask implements Runnable {

    final PackageUpdateTask task;
    private final LauncherCallbacks callbacks;

    private final ArrayList items;

    BindRemovedItemsTask(PackageUpdateTask task, LauncherCallbacks callback, ArrayList items) {
        this.task = task;
        this.callbacks = callback;
        this.items = items;
    }

    public void run() {

        if (this.task.launcher.callbacks != null) {
            final LauncherCallbacks callbacks = this.task.launcher.callbacks.get();
            if (this.callbacks == callbacks) {
                callbacks.bindFolders(LauncherModel.folders, this.items);
            }
        }
    }
}
