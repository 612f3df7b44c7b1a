package org.welmetra.android.launcher;

import java.util.ArrayList;

/**
 * Takes the changed apps: calls bindItems only while the callbacks captured at post time are
 * current. saveItems runs either way, so the database is updated even with no UI bound.
 */
class BindChangedItemsTask implements Runnable {

    final PackageUpdateTask task;
    private final LauncherCallbacks callbacks;

    private final ArrayList items;

    BindChangedItemsTask(PackageUpdateTask task, LauncherCallbacks callback, ArrayList items) {
        this.task = task;
        this.callbacks = callback;
        this.items = items;
    }

    public void run() {
        if (this.task.launcher.callbacks != null) {
            final LauncherCallbacks callbacks = this.task.launcher.callbacks.get();
            if (this.callbacks == callbacks) {
                callbacks.bindItems(this.items, true);
            }
        }

        LauncherDatabase.saveItems(this.items);
    }
}
