/*
 * Applies a package change to launcher.finder according to mode. It then takes each non-empty list
 * of added, removed and updated items and posts one bind task per list to launcher.cache with the
 * current callbacks. Without registered callbacks, the taken lists are dropped.
 */
package org.welmetra.android.launcher;

import java.util.ArrayList;

import org.welmetra.android.application.SmartApplication;

/**
 * 当安装包更新时运行的任务
 */
class PackageUpdateTask implements Runnable {
    final LauncherModel launcher;

    int mode;
    String[] packages;

    public PackageUpdateTask(LauncherModel model, int operation, String[] packages) {
        this.launcher = model;
        this.mode = operation;
        this.packages = packages;
    }

    @Override
    public void run() {
        SmartApplication app = launcher.app;
        final String[] packages = this.packages;
        final int N = packages.length;
        // Any mode other than 1 to 4 leaves finder untouched, but the pending lists below are
        // still drained.
        switch (this.mode) {
            case 1: // 安装
                for (int i = 0; i < N; i++) {
                    launcher.finder.loadPackage(app, packages[i], LauncherModel.controller);
                }
                break;
            case 2: // 更新
                for (int i = 0; i < N; i++) {
                    launcher.finder.reloadPackage(app, packages[i], LauncherModel.controller);
                }
                break;
            case 3: // 卸载
            case 4: // 不可用
                for (int i = 0; i < N; i++) {
                    launcher.finder.removePackage(packages[i]);
                }
                break;
        }

        ArrayList added = null;
        ArrayList removed = null;
        ArrayList modified = null;

        // Each field is replaced rather than cleared, so the list handed to a posted task keeps
        // its contents.
        if (launcher.finder.addedItems.size() > 0) {
            added = launcher.finder.addedItems;
            launcher.finder.addedItems = new ArrayList<>();
        }
        if (launcher.finder.removedItems.size() > 0) {
            removed = launcher.finder.removedItems;
            launcher.finder.removedItems = new ArrayList<>();
        }
        if (launcher.finder.updatedItems.size() > 0) {
            modified = launcher.finder.updatedItems;
            launcher.finder.updatedItems = new ArrayList<>();
        }

        if (this.launcher.callbacks != null) {
            final LauncherCallbacks callbacks = this.launcher.callbacks
                    .get();
            if (callbacks != null) {
                // Added items go to BindRemovedItemsTask, which passes them to bindFolders.
                if (added != null) {
                    // 更新应用程序添加的图标
                    this.launcher.cache.post(new BindRemovedItemsTask(this, callbacks, added));
                }

                // Updated items go to BindChangedItemsTask, which rebinds them and saves them even
                // with no UI bound.
                if (modified != null) {
                    // 更新修改的图标
                    this.launcher.cache.post(new BindChangedItemsTask(this, callbacks, modified));
                }

                // Removed items go to BindAddedItemsTask, which unbinds and deletes them; the flag
                // is false only for mode 4.
                if (removed != null) {
                    boolean permanent = this.mode != 4;
                    // 不再应用程序更新图标
                    this.launcher.cache.post(new BindAddedItemsTask(this, callbacks, removed,
                            permanent));
                }
            }
        }
    }
}
