package org.welmetra.android.launcher;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Updates all icons with the given drawable.
 */
class SetIconDrawableTask implements Runnable {

    final Workspace workspace;
    private final CellLayout cellLayout;
    private final Drawable drawable;

    /**
     * Creates the task.
     * 
     * @param workspace {@link Workspace}.
     * @param cellLayout {@link CellLayout}.
     * @param drawable Background {@link Drawable} of an icon.
     */
    SetIconDrawableTask(final Workspace workspace,
        final CellLayout cellLayout, final Drawable drawable) {
        this.workspace = workspace;
        this.cellLayout = cellLayout;
        this.drawable = drawable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        final int childCount = this.cellLayout.getChildCount();
        for (int index = 0; index < childCount; index++) {
            final View view = this.cellLayout.getChildAt(index);
            // Only app and folder icons get the background; other children keep theirs.
            if (view instanceof AppIcon) {
                final AppIcon appIcon = (AppIcon) view;
                // Every icon is given the same Drawable instance, not a copy per icon.
                appIcon.setIconBackground(this.drawable);
            } else if (view instanceof FolderIcon) {
                final FolderIcon folderIcon = (FolderIcon) view;
                folderIcon.updateBackground(this.drawable);
            }
        }
    }
}
