package org.welmetra.android.launcher;

import android.view.View;

/**
 * Reports the result of a drop. The target is null when no drop target contained the drop point.
 */
interface DragSource {
    /**
     * Called when a drag from this source has been dropped.
     *
     * @param target The target the drag was dropped on, or null if there was none.
     * @param success Whether the drop was successful or not.
     */
    void onDragFinished(View target, boolean success);
}
