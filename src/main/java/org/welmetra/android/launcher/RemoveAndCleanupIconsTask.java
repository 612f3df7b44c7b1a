package org.welmetra.android.launcher;

import android.content.ComponentName;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Removes all icons from {@link CellLayout} whose {@link ComponentName} matches
 * {@link HashSet}.
 */
class RemoveAndCleanupIconsTask implements Runnable {

    final Workspace workspace;
    private final CellLayout cellLayout;
    private final HashSet components;

    /**
     * Creates the task.
     * 
     * @param workspace {@link Workspace}.
     * @param cellLayout {@link CellLayout}.
     * @param components {@link ComponentName} set for filtering the icons to
     *            remove.
     */
    RemoveAndCleanupIconsTask(final Workspace workspace,
        final CellLayout cellLayout, final HashSet components) {
        this.workspace = workspace;
        this.cellLayout = cellLayout;
        this.components = components;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {

        // Store items for removal in this list.
        final ArrayList removeList = new ArrayList();

        // Enumerate all child views and build the removeList.
        final int childCount = this.cellLayout.getChildCount();

        for (int index = 0; index < childCount; index++) {

            // Figure out whether to remove this view.
            final View view = this.cellLayout.getChildAt(index);

            final Object tag = view.getTag();
            if (tag instanceof AppInfo) {
                final AppInfo appInfo = (AppInfo) tag;
                final ComponentName component = appInfo.componentName;
                if (component != null && this.components.contains(component)) {
                    // Each matching item is removed from LauncherModel as soon as it is found.
                    LauncherModel.removeItem(appInfo);
                    // Matching views are collected but not detached from the layout here; the list
                    // only decides whether layout runs again.
                    removeList.add(view);
                }
            } else if (tag instanceof FolderInfo) {

                // The matching icons must be removed from the folder too.
                boolean removed = false;
                final FolderInfo folderInfo = (FolderInfo) tag;
                final ArrayList folderItems = folderInfo.contents;
                final int foldersCount = folderItems.size();
                for (int folderIndex = 0; folderIndex < foldersCount; folderIndex++) {
                    final AppInfo appInfo = (AppInfo) folderItems.get(folderIndex);
                    final ComponentName component = appInfo.componentName;
                    if (component != null && this.components.contains(component)) {
                        // Matching folder items are removed through LauncherModel only;
                        // folderInfo.contents is not changed in this loop.
                        LauncherModel.removeItem(appInfo);
                        removed = true;
                    }
                }

                // Re-sort the folder and refresh the open folder, if any.
                if (removed) {
                    // The folder is sorted only when at least one of its items matched.
                    folderInfo.sortItems();
                    final Folder openFolder = this.workspace.getOpenFolder();
                    if (openFolder != null) {
                        openFolder.refreshAdapter();
                    }
                }

                // Update the folder.
                if (view instanceof FolderIcon) {
                    final FolderIcon folderIcon = (FolderIcon) view;
                    folderIcon.updateCount();
                    folderIcon.refreshPreview();
                    folderIcon.refreshBadge();
                    folderIcon.invalidate();
                }
            }
        }

        // Any icons removed?
        if (removeList.size() > 0) {

            // Do layout one more time.
            this.cellLayout.requestLayout();
            this.cellLayout.invalidate();
        }
    }
}
