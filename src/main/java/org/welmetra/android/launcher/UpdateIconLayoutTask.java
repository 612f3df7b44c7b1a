package org.welmetra.android.launcher;

import android.view.View;

/**
 * Passes two values on to every app and folder icon of a {@link CellLayout}.
 */
class UpdateIconLayoutTask implements Runnable {

    final Workspace workspace;
    private final CellLayout cellLayout;
    private final int cellH;
    private final int cellV;

    /**
     * Creates the task.
     * 
     * @param workspace {@link Workspace}.
     * @param cellLayout {@link CellLayout}.
     * @param cellH First value passed to the icons.
     * @param cellV Second value passed to the icons.
     */
    UpdateIconLayoutTask(final Workspace workspace,
        final CellLayout cellLayout, final int cellH, final int cellV) {
        this.workspace = workspace;
        this.cellLayout = cellLayout;
        this.cellH = cellH;
        this.cellV = cellV;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        final int childCount = this.cellLayout.getChildCount();
        for (int index = 0; index < childCount; index++) {
            final View view = this.cellLayout.getChildAt(index);
            // Only app and folder icons receive the values; other children are skipped.
            if (view instanceof AppIcon) {
                final AppIcon appIcon = (AppIcon) view;
                // The constructor's two values are passed in the same order to both icon types.
                appIcon.setTextColorAndShadow(this.cellH, this.cellV);
            } else if (view instanceof FolderIcon) {
                final FolderIcon folderIcon = (FolderIcon) view;
                folderIcon.setTextColorAndShadow(this.cellH, this.cellV);
            }
        }
    }
}
