package org.welmetra.android.launcher;

import android.content.ComponentName;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Removes all icons from {@link CellLayout} whose {@link ComponentName} matches
 * {@link HashSet}.
 */
class RemoveMatchingIconsTask implements Runnable {

    /**
     * Matching views are collected first and removed after the scan, because removing children
     * while indexing through them would shift later views and skip some.
     */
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
    RemoveMatchingIconsTask(
        final Workspace workspace, final CellLayout cellLayout,
        final HashSet components) {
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
        // childCount is read once before the loop; nothing is detached from the layout until the
        // scan ends, so the count stays valid.
        for (int index = 0; index < childCount; index++) {

            // Figure out whether to remove this view.
            final View view = this.cellLayout.getChildAt(index);
            final Object tag = view.getTag();
            if (tag instanceof AppInfo) {
                final AppInfo appInfo = (AppInfo) tag;
                final ComponentName component = appInfo.componentName;
                // Items without a component name never match, whatever the set holds.
                if (component != null && this.components.contains(component)) {
                    removeList.add(view);
                }
            } else if (tag instanceof FolderInfo) {

                // The matching icons must be removed from the folder too.
                boolean removed = false;
                final FolderInfo folderInfo = (FolderInfo) tag;
                final ArrayList folderItems = folderInfo.contents;
                final ArrayList folderRemoveList = new ArrayList();
                final int foldersCount = folderItems.size();
                for (int folderIndex = 0; folderIndex < foldersCount; folderIndex++) {
                    // Folder contents must hold only AppInfo entries, or this cast throws.
                    final AppInfo appInfo = (AppInfo) folderItems.get(folderIndex);
                    final ComponentName component = appInfo.componentName;
                    if (component != null && this.components.contains(component)) {
                        folderRemoveList.add(appInfo);
                        removed = true;
                    }
                }
                // Matches are collected and then removed together so the index loop above never
                // sees a shrinking list.
                folderItems.removeAll(folderRemoveList);

                // Refresh the open folder, if any.
                if (removed) {
                    // This refreshes whichever folder is open, not only the folder being changed
                    // here.
                    final Folder openFolder = this.workspace.getOpenFolder();
                    if (openFolder != null) {
                        openFolder.refreshAdapter();
                    }
                }

                // Update the folder.
                if (view instanceof FolderIcon) {
                    // The folder icon is refreshed even when no item was removed from it.
                    final FolderIcon folderIcon = (FolderIcon) view;
                    folderIcon.updateCount();
                    folderIcon.refreshPreview();
                    folderIcon.refreshBadge();
                    folderIcon.invalidate();
                }
            }
        }

        // Remove all designated views from their layout.
        final int removeCount = removeList.size();
        for (int index = 0; index < removeCount; index++) {
            final View view = (View) removeList.get(index);
            // removeViewInLayout does not request a layout itself, which is why layout is
            // requested once after the loop.
            this.cellLayout.removeViewInLayout(view);
            if (view instanceof DropTarget) {
                // Removed views that accept drops are unregistered so the drag controller no
                // longer delivers drops to them.
                this.workspace.dragController.removeDropTarget((DropTarget) view);
            }
        }

        // Any icons removed?
        if (removeCount > 0) {

            // Do layout one more time.
            this.cellLayout.requestLayout();
            this.cellLayout.invalidate();
        }
    }
}
