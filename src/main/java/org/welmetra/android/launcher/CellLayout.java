package org.welmetra.android.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * One workspace page: a grid of Workspace.cellCountX by Workspace.cellCountY cells inside the
 * view's padding. Children carry {@link CellLayoutParams}. An open {@link Folder} lies over the
 * grid and takes no cell.
 */
final class CellLayout extends ViewGroup {
    private int cellWidth;
    private int cellHeight;

    /** Describes the last touch-down; kept as the tag for the long-click listener. */
    private final CellLayoutInfo cellInfo = new CellLayoutInfo();
    private final Rect hitRect = new Rect();
    private final int[] touchCell = new int[2];

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        cellWidth = (width - getPaddingLeft() - getPaddingRight()) / Workspace.cellCountX;
        cellHeight = (height - getPaddingTop() - getPaddingBottom()) / Workspace.cellCountY;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final CellLayoutParams lp = (CellLayoutParams) child.getLayoutParams();
            lp.setupLayout(cellWidth, cellHeight, 0, 0, getPaddingLeft(), getPaddingTop());
            child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final CellLayoutParams lp = (CellLayoutParams) child.getLayoutParams();
                child.layout(lp.pixelX, lp.pixelY, lp.pixelX + lp.width, lp.pixelY + lp.height);
            }
        }
    }

    /**
     * Overridden so that LauncherActivity can draw the page into a preview bitmap.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final CellLayoutInfo info = cellInfo;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final int x = (int) ev.getX() + getScrollX();
            final int y = (int) ev.getY() + getScrollY();
            info.hostView = null;
            // The topmost child under the finger wins, so an open folder hides the icons below it.
            for (int i = getChildCount() - 1; i >= 0 && info.hostView == null; i--) {
                final View child = getChildAt(i);
                child.getHitRect(hitRect);
                if (child.getVisibility() == VISIBLE && hitRect.contains(x, y)) {
                    final CellLayoutParams lp = (CellLayoutParams) child.getLayoutParams();
                    info.hostView = child;
                    info.cellX = lp.cellX;
                    info.cellY = lp.cellY;
                    info.spanX = lp.cellHSpan;
                    info.spanY = lp.cellVSpan;
                    info.occupied = true;
                }
            }
            if (info.hostView == null) {
                pointToCell(x, y, touchCell);
                info.cellX = touchCell[0];
                info.cellY = touchCell[1];
                info.spanX = 1;
                info.spanY = 1;
                info.occupied = getChildAtCell(touchCell[0], touchCell[1]) != null;
            }
            info.countX = Workspace.cellCountX;
            info.countY = Workspace.cellCountY;
            // spanCount carries the index of the screen holding the cell.
            info.spanCount = ((ViewGroup) getParent()).indexOfChild(this);
            setTag(info);
        }
        return false;
    }

    /**
     * Converts a point in this view to the cell under it, clamped to the grid.
     */
    void pointToCell(int x, int y, int[] result) {
        result[0] = cellWidth > 0 ? (x - getPaddingLeft()) / cellWidth : 0;
        result[1] = cellHeight > 0 ? (y - getPaddingTop()) / cellHeight : 0;
        result[0] = Math.max(0, Math.min(result[0], Workspace.cellCountX - 1));
        result[1] = Math.max(0, Math.min(result[1], Workspace.cellCountY - 1));
    }

    /**
     * Returns the item covering the cell, or null when the cell is free.
     */
    View getChildAtCell(int x, int y) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final CellLayoutParams lp = (CellLayoutParams) child.getLayoutParams();
            if (!(child instanceof Folder) && x >= lp.cellX && x < lp.cellX + lp.cellHSpan
                    && y >= lp.cellY && y < lp.cellY + lp.cellVSpan) {
                return child;
            }
        }
        return null;
    }

    /**
     * Lists every free cell, row by row. occupiedCells, when given, replaces the children as the
     * source of occupancy and is indexed y * cellCountX + x.
     */
    CellLayoutInfo findAllVacantCells(boolean[] occupiedCells) {
        final CellLayoutInfo info = new CellLayoutInfo();
        info.cellX = -1;
        info.cellY = -1;
        info.countX = Workspace.cellCountX;
        info.countY = Workspace.cellCountY;
        info.spanCount = ((ViewGroup) getParent()).indexOfChild(this);
        for (int y = 0; y < Workspace.cellCountY; y++) {
            for (int x = 0; x < Workspace.cellCountX; x++) {
                final boolean taken = occupiedCells != null
                        ? occupiedCells[y * Workspace.cellCountX + x] : getChildAtCell(x, y) != null;
                if (!taken) {
                    final VacantCell cell = VacantCell.obtain();
                    cell.x = x;
                    cell.y = y;
                    cell.spanX = 1;
                    cell.spanY = 1;
                    info.vacantCells.add(cell);
                }
            }
        }
        return info;
    }

    /**
     * Writes the first free cell for the span into xy and returns whether there is one.
     */
    boolean findVacantCell(int[] xy, int spanX, int spanY) {
        return findAllVacantCells(null).findCell(xy, spanX, spanY);
    }

    /**
     * Puts a dropped child at the given cell.
     */
    void markOccupied(View child, int[] cellXY) {
        final CellLayoutParams lp = (CellLayoutParams) child.getLayoutParams();
        lp.cellX = cellXY[0];
        lp.cellY = cellXY[1];
        child.requestLayout();
        invalidate();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new CellLayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof CellLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new CellLayoutParams(p);
    }
}
