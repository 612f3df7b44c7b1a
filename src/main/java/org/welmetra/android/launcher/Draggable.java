/*
 * Hooks a dragged view gets before its snapshot and after the drag.
 */
package org.welmetra.android.launcher;

interface Draggable {
    void prepareForDrag();
    void restoreAfterDrag();
}
