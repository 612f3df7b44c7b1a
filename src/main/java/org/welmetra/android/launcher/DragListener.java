package org.welmetra.android.launcher;

/**
 * Listeners are called in registration order. onDragStart runs before the drag view is shown.
 */
interface DragListener {
    /**
     * Called when a drag starts.
     *
     * @param source An object representing where the drag originated
     * @param info The data associated with the object that is being dragged
     * @param dragAction The drag action: either
     *        {@link DragController#DRAG_ACTION_MOVE} or
     *        {@link DragController#DRAG_ACTION_COPY}
     */
    void onDragStart(DragSource source, Object info, int dragAction);

    /**
     * Called when the drag ends.
     */
    void onDragEnd();
}
