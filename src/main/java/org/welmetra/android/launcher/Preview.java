/*
 * Acts as a drop target for one workspace page, given by page, and lets a drag place an item on
 * that page. When a drag enters, it looks for a free one-by-one cell on the page's layout and
 * stores the cell in location and the result in accepting. It also highlights its background and
 * posts pendingRunnable after 600 ms. If no cell is free, it dims the drag view. On drop it either
 * moves the desktop view being dragged or builds a new app icon into that cell, and records the
 * new position. The background is picked from four drawables by the highlighted and dragOver
 * flags.
 */
package org.welmetra.android.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

final class Preview extends ImageView implements DropTarget {
    /**
     * Result of the vacancy search made on drag enter; completeDrop reports it, and onDrop does
     * nothing while it is false.
     */
    private boolean accepting;
    LauncherActivity launcher;
    int page;
    private boolean dragOver;
    private DragController listener;
    private boolean highlighted;

    /**
     * The free cell found by onDragEnter, reused by onDrop, so a drop relies on an enter for the
     * same drag having filled it.
     */
    private int[] location = new int[2];

    private Handler handler = new Handler();
    private Runnable pendingRunnable = new PreviewUpdateTask(this);

    private Drawable normalDrawable;
    private Drawable highlightDrawable;
    private Drawable dimDrawable;
    private Drawable dimHighlightDrawable;

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Preview, 0, 0);
        normalDrawable = a.getDrawable(R.styleable.Preview_normal);
        highlightDrawable = a.getDrawable(R.styleable.Preview_highlight);
        dimDrawable = a.getDrawable(R.styleable.Preview_dim);
        dimHighlightDrawable = a.getDrawable(R.styleable.Preview_dimHighlight);
        a.recycle();
    }

    void setPage(int index) {
        page = index;
    }

    void setLauncher(LauncherActivity launcher) {
        this.launcher = launcher;
    }

    void setListener(DragController listener) {
        this.listener = listener;
    }

    @Override
    public void onDragExit(DragSource source, DropTarget target, int x, int y, int xOffset, int yOffset,
                           DragView dragView, Object dragInfo) {
        // Leaving the preview restores the background it had without a hover, cancels the pending
        // task and removes any dimming from the drag view.
        dragOver = false;
        if (highlighted) {
            setBackgroundDrawable(normalDrawable);
        } else {
            setBackgroundDrawable(dimDrawable);
        }
        handler.removeCallbacks(pendingRunnable);
        dragView.setPaint(null);
    }

    void setHighlighted(boolean highlighted) {
        // Hovering selects highlight or dimHighlight and no hover selects normal or dim, so a
        // highlighted page under a drag shows highlightDrawable.
        this.highlighted = highlighted;
        if (dragOver) {
            if (highlighted) {
                setBackgroundDrawable(highlightDrawable);
            } else {
                setBackgroundDrawable(dimHighlightDrawable);
            }
        } else {
            if (highlighted) {
                setBackgroundDrawable(normalDrawable);
            } else {
                setBackgroundDrawable(dimDrawable);
            }
        }
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
                              DragView dragView, Object dragInfo) {
        // Always true here; completeDrop tells the drag whether the item was really placed.
        return true;
    }

    @Override
    public boolean completeDrop(DragSource source, Object dragInfo) {
        return accepting;
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
                       DragView dragView, Object dragInfo) {
        ItemInfo info = (ItemInfo) dragInfo;
        if (accepting) {
            Workspace workspace = launcher.getWorkspace();
            CellLayout cellLayout = (CellLayout) workspace.getChildAt(page);
            // items already on the desktop are moved, others get a new icon
            if (info.container == -100L) {
                CellLayoutInfo layoutInfo = workspace.getDragInfo();
                if (layoutInfo != null) {
                    View cell = layoutInfo.hostView;
                    // spanCount is used as the index of the page the item came from; a drag from
                    // page 0 onto the preview of page 2 removes the view from child 0 and adds it
                    // to child 2.
                    if (page != layoutInfo.spanCount) {
                        CellLayout source0 = (CellLayout) workspace.getChildAt(layoutInfo.spanCount);
                        source0.removeView(cell);
                        cellLayout.addView(cell);
                    }
                    cellLayout.markOccupied(cell, location);
                    CellLayoutParams lp = (CellLayoutParams) cell.getLayoutParams();
                    LauncherModel.moveItem(info, -100L,
                            page, lp.cellX, lp.cellY);
                    // Resetting accepting here makes completeDrop report false for a later call on
                    // a move; the new-icon branch leaves it true.
                    accepting = false;
                }
            } else {
                AppInfo item = (AppInfo) info;
                View view = launcher.createAppIcon(cellLayout, item);
                cellLayout.addView(view);
                view.setHapticFeedbackEnabled(false);
                view.setOnLongClickListener(launcher);
                // The new icon is registered with the drag controller only when it can itself
                // receive drops.
                if (view instanceof DropTarget) {
                    listener.addDropTarget((DropTarget) view);
                }
                cellLayout.markOccupied(view, location);
                CellLayoutParams lp = (CellLayoutParams) view.getLayoutParams();
                LauncherModel.placeItem(item, -100L,
                        page, lp.cellX, lp.cellY);
            }
        }
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
                            DragView dragView, Object dragInfo) {
        dragOver = true;
        if (highlighted) {
            setBackgroundDrawable(highlightDrawable);
        } else {
            setBackgroundDrawable(dimHighlightDrawable);
        }
        handler.postDelayed(pendingRunnable, 600);
        CellLayout cellLayout = (CellLayout) launcher.getWorkspace().getChildAt(page);
        // Searches the page for one free one-by-one cell and writes it into location for onDrop.
        accepting = cellLayout.findVacantCell(location, 1, 1);
        if (!accepting) {
            // With no free cell the drag view is drawn with the disabled filter until onDragExit
            // clears it.
            dragView.setPaint(IconCache.getDisabledFilter(launcher));
        }
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
                           DragView dragView, Object dragInfo) {
    }
}
