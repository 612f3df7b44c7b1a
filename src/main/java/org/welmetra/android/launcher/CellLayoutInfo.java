package org.welmetra.android.launcher;

import android.graphics.Rect;
import android.view.ContextMenu;
import android.view.View;

import java.util.ArrayList;

/**
 * Information about a clicked cell in {@link ContextMenu}.
 */
final class CellLayoutInfo implements ContextMenu.ContextMenuInfo {

	/** Host view. */
	View hostView;
	
	/** Cell left. */
    int cellX;

    /** Cell top. */
    int cellY;

    /** Cell horizontal span. */
    int spanX;

    /** Cell vertical span. */
    int spanY;

    /** Horizontal cell count. */
    int countX;

    /** Vertical cell count. */
    int countY;

    /** Horizontal cell gap. */
    int widthGap;

    /** Vertical cell gap. */
    int heightGap;
    
    /** Vacant cells. */
    final ArrayList vacantCells = new ArrayList(100);

    /** Reusable rectangle for faster layout execution. */
    final Rect tmpRect = new Rect();

    /** Index of the screen that holds the cell. */
    int spanCount;

    /** True if the view is occupying a cell. */
    boolean occupied;

    
    /** Clears all vacant cells and recycles them. */
    void clearVacantCells() {
        // Every listed cell goes back to the shared pool, so none of them may be used after this
        // call.
        ArrayList cells = this.vacantCells;
        int count = cells.size();
        for (int i = 0; i < count; i++) {
            ((VacantCell) cells.get(i)).recycle();
        }
        cells.clear();
    }

    /** Finds a cell for the given span and clears the vacant cells afterwards. */
    boolean findCell(int[] pixelXY, int spanX, int spanY) {
        // Passing true recycles all vacant cells after the search, so the list is empty once
        // findCell returns.
        return this.findCellInternal(pixelXY, spanX, spanY, true);
    }

    /**
     * pixelXY needs at least two elements and is written only when a step matches; a later match
     * overwrites an earlier one.
     */
    boolean findCellInternal(int[] pixelXY, int spanX, int spanY, boolean queryFreeCells) {
        
        ArrayList cells = this.vacantCells;
        int count = cells.size();
		boolean foundCell = false;

        // The host cell is tried first, but a match in either loop below replaces its position.
        if (this.spanX >= spanX && this.spanY >= spanY) {
            pixelXY[0] = this.cellX;
            pixelXY[1] = this.cellY;
            foundCell = true;
        }

        // Look for an exact size match
        for (int i = 0; i < count; i++) {
            final VacantCell vacantCell = (VacantCell) cells.get(i);
            if ((vacantCell.spanX == spanX) && (vacantCell.spanY == spanY)) {
                pixelXY[0] = vacantCell.x;
                pixelXY[1] = vacantCell.y;
                foundCell = true;
                break;
            }
        }

        // Look for the first cell large enough
        for (int i = 0; i < count; i++) {
            final VacantCell vacantCell = (VacantCell) cells.get(i);
            if (vacantCell.spanX >= spanX && vacantCell.spanY >= spanY) {
                pixelXY[0] = vacantCell.x;
                pixelXY[1] = vacantCell.y;
                foundCell = true;
                break;
            }
        }

        // With false the vacant cells stay listed and are not recycled.
        if (queryFreeCells) {
            clearVacantCells();
        }

        return foundCell;
    }

    @Override
    public String toString() {
    	return new StringBuilder().append("Cell[view=")
				.append(this.hostView == null ? "null" : this.hostView.getClass()).append(", x=")
				.append(this.cellX).append(", y=")
				.append(this.cellY).append("]").toString();
    }
}
