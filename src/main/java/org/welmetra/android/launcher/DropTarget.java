package org.welmetra.android.launcher;

import android.graphics.Rect;

/**
 * Implementations are expected to be Views. DragController skips invisible View targets and casts
 * the target to View when reporting a drop.
 */
interface DropTarget {
    /**
     * Called when a move first enters this target. x and y are relative to the target.
     */
    void onDragEnter(DragSource source, int x, int y,
            int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /**
     * Handles an object being dragged over the DropTarget
     *
     * @param source DragSource where the drag started
     * @param x X coordinate of the drop location
     * @param y Y coordinate of the drop location
     * @param xOffset Horizontal offset with the object being dragged where the original touch happened
     * @param yOffset Vertical offset with the object being dragged where the original touch happened
     * @param dragView The DragView that's being dragged around on screen.
     * @param dragInfo Data associated with the object being dragged
     *
     */
    void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
            DragView dragView, Object dragInfo);

    /**
     * st is the target being entered next, or null if there is none. Just before a drop, st is
     * this target itself.
     */
    void onDragExit(DragSource source, DropTarget st, int x, int y, int xOffset, int yOffset,
            DragView dragView, Object dragInfo);

    /**
     * Check if a drop action can occur at, or near, the requested location.
     * This will be called just before onDrop.
     * @return True if the drop will be accepted, false otherwise.
     */
    boolean acceptDrop(DragSource source, int x, int y,
            int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /**
     * Handle an object being dropped on the DropTarget
     *
     * @param source DragSource where the drag started
     * @param x X coordinate of the drop location
     * @param y Y coordinate of the drop location
     * @param xOffset Horizontal offset with the object being dragged where the original touch happened
     * @param yOffset Vertical offset with the object being dragged where the original touch happened
     * @param dragView The DragView that's being dragged around on screen.
     * @param dragInfo Data associated with the object being dragged
     *
     */
    void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView,
            Object dragInfo);

    /**
     * Completes a drop after onDrop
     *
     * @param source DragSource where the drag started
     * @param dragInfo Data associated with the object being dragged
     * @return Whether the drop was successful
     */
    boolean completeDrop(DragSource source, Object dragInfo);

    /**
     * Get the hit rectangle
     */
    void getHitRect(Rect outRect);

    /**
     * Get the left position
     */
    int getLeft();

    /**
     * Get the top position
     */
    int getTop();

    /**
     * Get the location on the screen
     */
    void getLocationOnScreen(int[] loc);
}
