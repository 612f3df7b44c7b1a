package org.welmetra.android.launcher;

import java.util.ArrayList;

/**
 * Takes the removed apps: calls unbindItems only while the posted callbacks are current.
 * deleteItems runs whether or not anything was unbound.
 */
class BindAddedItemsTask implements Runnable {

    final PackageUpdateTask task;
    private final LauncherCallbacks callbacks;

    private final ArrayList items;
    private final boolean animate;

    BindAddedItemsTask(PackageUpdateTask task, LauncherCallbacks callback, ArrayList items, boolean animate) {
        this.task = task;
        this.callbacks = callback;
        this.items = items;
        this.animate = animate;
    }

    public void run() {
        if (this.task.launcher.callbacks != null) {
            final LauncherCallbacks callbacks = this.task.launcher.callbacks.get();
            if (this.callbacks == callbacks) {
                callbacks.unbindItems(this.items);
            }
        }

        LauncherDatabase.deleteItems(this.items);
    }
}
