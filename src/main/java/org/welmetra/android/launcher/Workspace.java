package org.welmetra.android.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The launcher's pages, one {@link CellLayout} child per screen, laid out side by side and
 * scrolled horizontally. It places, finds and removes the item views, and it is the drag source
 * and drop target for items moved on the desktop.
 */
final class Workspace extends ViewGroup implements DragSource, DropTarget {
    /** Grid size of every page. */
    static final int cellCountX = 4;
    static final int cellCountY = 4;

    /** An open folder covers the whole page from cell 0,0. */
    static final int FOLDER_SPAN_X = cellCountX;
    static final int FOLDER_SPAN_Y = cellCountY;

    /** A fling faster than this, in pixels per second, turns the page. */
    private static final int SNAP_VELOCITY = 600;

    LauncherActivity launcher;
    DragController dragController;

    private int currentScreen;
    private boolean firstLayout = true;
    private final Scroller scroller;
    private final DecelerateOvershootInterpolator scrollInterpolator = new DecelerateOvershootInterpolator();
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private float lastMotionX;
    private boolean scrolling;
    private boolean allowLongPress = true;
    private OnLongClickListener longClickListener;

    private LinearLayout pageIndicator;
    private PageArrow pageLeft;
    private PageArrow pageRight;

    /** The cell being dragged from this workspace; spanCount holds its screen. */
    private CellLayoutInfo dragInfo;
    private final int[] targetCell = new int[2];

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context, scrollInterpolator);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setLauncher(LauncherActivity launcher) {
        this.launcher = launcher;
    }

    void setDragController(DragController dragController) {
        this.dragController = dragController;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // DragView needs the window token to show itself above the page.
        dragController.setWindowToken(getWindowToken());
    }

    /**
     * Long presses are handled by the pages and by the items placed on them.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        longClickListener = l;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setOnLongClickListener(l);
        }
    }

    /**
     * Fills the indicator with one dot per page; the dots and arrows follow the current screen.
     */
    void setPageControls(LinearLayout indicator, PageArrow left, PageArrow right) {
        pageIndicator = indicator;
        pageLeft = left;
        pageRight = right;
        indicator.removeAllViews();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final ImageView dot = new ImageView(getContext());
            dot.setImageResource(R.drawable.page_indicator);
            indicator.addView(dot);
        }
        updatePageControls();
    }

    private void updatePageControls() {
        if (pageIndicator != null) {
            final int count = pageIndicator.getChildCount();
            for (int i = 0; i < count; i++) {
                pageIndicator.getChildAt(i).setSelected(i == currentScreen);
            }
            pageLeft.setValid(currentScreen > 0);
            pageRight.setValid(currentScreen < getChildCount() - 1);
        }
        if (launcher != null) {
            launcher.updatePreviewSelection();
        }
    }

    int getCurrentScreen() {
        return currentScreen;
    }

    void setCurrentScreen(int screen) {
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        scrollTo(currentScreen * getWidth(), 0);
        updatePageControls();
        invalidate();
    }

    /**
     * The screen changes at once; the scroll to it is animated. Farther jumps overshoot less.
     */
    void snapToScreen(int screen) {
        final int whichScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        final int screenDelta = Math.max(1, Math.abs(whichScreen - currentScreen));
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        scrollInterpolator.setTensionFromCount(screenDelta);
        currentScreen = whichScreen;
        final int delta = whichScreen * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, delta, 0, (screenDelta + 1) * 100 + 100);
        updatePageControls();
        invalidate();
    }

    void scrollLeft() {
        if (currentScreen > 0) {
            snapToScreen(currentScreen - 1);
        }
    }

    void scrollRight() {
        if (currentScreen < getChildCount() - 1) {
            snapToScreen(currentScreen + 1);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        if (firstLayout && width > 0) {
            scrollTo(currentScreen * width, 0);
            firstLayout = false;
        }
    }

    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        if (direction == View.FOCUS_LEFT && currentScreen > 0) {
            snapToScreen(currentScreen - 1);
            return true;
        } else if (direction == View.FOCUS_RIGHT && currentScreen < getChildCount() - 1) {
            snapToScreen(currentScreen + 1);
            return true;
        }
        return super.dispatchUnhandledMove(focused, direction);
    }

    boolean allowLongPress() {
        return allowLongPress;
    }

    void setAllowLongPress(boolean allowLongPress) {
        this.allowLongPress = allowLongPress;
    }

    /**
     * Takes the gesture over once the finger moves sideways past the touch slop; until then the
     * pages and items get it, so taps and long presses still reach them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = x;
                allowLongPress = true;
                scrolling = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling && Math.abs(x - lastMotionX) > touchSlop) {
                    scrolling = true;
                    lastMotionX = x;
                    allowLongPress = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrolling = false;
                break;
        }
        return scrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        final float x = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrolling) {
                    scrollBy((int) (lastMotionX - x), 0);
                    lastMotionX = x;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (scrolling) {
                    velocityTracker.computeCurrentVelocity(1000);
                    final int velocityX = (int) velocityTracker.getXVelocity();
                    if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
                        snapToScreen(currentScreen - 1);
                    } else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
                        snapToScreen(currentScreen + 1);
                    } else {
                        snapToScreen((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                scrolling = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    void addInCurrentScreen(View child, int x, int y, int spanX, int spanY) {
        addInScreen(child, currentScreen, x, y, spanX, spanY);
    }

    /**
     * Items get no haptic feedback and send long presses to the launcher; drop targets among them
     * are registered with the drag controller.
     */
    void addInScreen(View child, int screen, int x, int y, int spanX, int spanY) {
        final CellLayout group = (CellLayout) getChildAt(screen);
        CellLayoutParams lp;
        if (child.getLayoutParams() instanceof CellLayoutParams) {
            lp = (CellLayoutParams) child.getLayoutParams();
            lp.cellX = x;
            lp.cellY = y;
            lp.cellHSpan = spanX;
            lp.cellVSpan = spanY;
        } else {
            lp = new CellLayoutParams(x, y, spanX, spanY);
        }
        group.addView(child, lp);
        if (!(child instanceof Folder)) {
            child.setHapticFeedbackEnabled(false);
            child.setOnLongClickListener(longClickListener);
        }
        if (child instanceof DropTarget) {
            dragController.addDropTarget((DropTarget) child);
        }
    }

    /**
     * Free cells of the current screen; occupied, when given, is the saved occupancy to use.
     */
    CellLayoutInfo findAllVacantCells(boolean[] occupied) {
        return ((CellLayout) getChildAt(currentScreen)).findAllVacantCells(occupied);
    }

    /**
     * Returns the view showing the item on any screen, or null.
     */
    View findViewForItem(ItemInfo item) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final CellLayout layout = (CellLayout) getChildAt(i);
            final int childCount = layout.getChildCount();
            for (int j = 0; j < childCount; j++) {
                final View child = layout.getChildAt(j);
                if (child.getTag() == item) {
                    return child;
                }
            }
        }
        return null;
    }

    List<Folder> getOpenFolders() {
        final ArrayList<Folder> folders = new ArrayList<Folder>();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final CellLayout layout = (CellLayout) getChildAt(i);
            final int childCount = layout.getChildCount();
            for (int j = 0; j < childCount; j++) {
                if (layout.getChildAt(j) instanceof Folder) {
                    folders.add((Folder) layout.getChildAt(j));
                }
            }
        }
        return folders;
    }

    /**
     * Returns the folder open on the current screen, or null.
     */
    Folder getOpenFolder() {
        for (Folder folder : getOpenFolders()) {
            if (getFolderScreen(folder) == currentScreen) {
                return folder;
            }
        }
        return null;
    }

    Folder getFolderForTag(FolderInfo tag) {
        for (Folder folder : getOpenFolders()) {
            if (folder.getInfo() == tag) {
                return folder;
            }
        }
        return null;
    }

    int getFolderScreen(Folder folder) {
        return indexOfChild((View) folder.getParent());
    }

    /**
     * Refreshes the folder's icon after its contents changed.
     */
    void updateFolder(FolderInfo info) {
        final View view = findViewForItem(info);
        if (view instanceof FolderIcon) {
            final FolderIcon icon = (FolderIcon) view;
            icon.updateCount();
            icon.refreshPreview();
            icon.refreshBadge();
        }
    }

    /**
     * While a folder is open, focus that would land on its panel is parked on the workspace;
     * endFolderDrag releases it.
     */
    View getGarbageVivew() {
        setFocusableInTouchMode(true);
        return this;
    }

    void endFolderDrag() {
        setFocusableInTouchMode(false);
    }

    void setEditMode(boolean editMode) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final CellLayout layout = (CellLayout) getChildAt(i);
            final int childCount = layout.getChildCount();
            for (int j = 0; j < childCount; j++) {
                if (layout.getChildAt(j) instanceof EditableItemView) {
                    ((EditableItemView) layout.getChildAt(j)).setEditMode(editMode);
                }
            }
        }
    }

    /**
     * Shows the new title and icon of changed apps, on the desktop and inside folders.
     */
    void updateItems(List<ItemInfo> items) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final CellLayout layout = (CellLayout) getChildAt(i);
            final int childCount = layout.getChildCount();
            for (int j = 0; j < childCount; j++) {
                final View child = layout.getChildAt(j);
                final Object tag = child.getTag();
                if (child instanceof AppIcon && items.contains(tag)) {
                    ((AppIcon) child).bindInfo((AppInfo) tag);
                } else if (child instanceof FolderIcon && !Collections.disjoint(((FolderInfo) tag).contents, items)) {
                    ((FolderInfo) tag).sortItems();
                    ((FolderIcon) child).refreshPreview();
                }
            }
        }
        final Folder folder = getOpenFolder();
        if (folder != null) {
            folder.refreshAdapter();
        }
    }

    /**
     * Takes the icons of the removed apps off every screen, out of the folders and out of the
     * model; each screen is handled in its own message.
     */
    void removeItems(List<ItemInfo> items) {
        final HashSet<ComponentName> components = new HashSet<ComponentName>();
        for (ItemInfo item : items) {
            components.add(((AppInfo) item).componentName);
        }
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final CellLayout layout = (CellLayout) getChildAt(i);
            post(new RemoveAndCleanupIconsTask(this, layout, components));
            post(new RemoveMatchingIconsTask(this, layout, components));
        }
    }

    /**
     * Places newly installed apps: grouped apps join or create their folder, the rest take the
     * first free cells from screen 0 on, and overflow goes into the last screen's corner folder.
     */
    void bindFolders(Map<Long, FolderInfo> folders, List<ItemInfo> items) {
        final ArrayList<ItemInfo> newItems = new ArrayList<ItemInfo>();
        post(new FolderUpdateTask(this, folders, items, newItems));
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            post(new LayoutUpdateTask(this, newItems, (CellLayout) getChildAt(i), new int[2], i));
        }
    }

    void setIconSize(int textColor, int shadowColor) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            post(new UpdateIconLayoutTask(this, (CellLayout) getChildAt(i), textColor, shadowColor));
        }
    }

    void setDefaultIcon(Drawable icon) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            post(new SetIconDrawableTask(this, (CellLayout) getChildAt(i), icon));
        }
    }

    /**
     * Drags the item of the long-pressed cell; the item stays hidden in its cell until the drag
     * ends.
     */
    void startDrag(CellLayoutInfo cellInfo) {
        final View child = cellInfo.hostView;
        dragInfo = cellInfo;
        dragInfo.spanCount = currentScreen;
        final int[] location = dragController.getDragLocation(child);
        dragController.startDrag(child, location[0], location[1], this, child.getTag(),
                DragController.DRAG_ACTION_MOVE);
        child.setVisibility(INVISIBLE);
    }

    CellLayoutInfo getDragInfo() {
        return dragInfo;
    }

    /**
     * A drop elsewhere took the item (into a folder, or combined with an app), so its view goes;
     * a preview has already moved the view itself.
     */
    @Override
    public void onDragFinished(View target, boolean success) {
        if (dragInfo != null && success && target != this && !(target instanceof Preview)) {
            final View cell = dragInfo.hostView;
            ((CellLayout) getChildAt(dragInfo.spanCount)).removeView(cell);
            if (cell instanceof DropTarget) {
                dragController.removeDropTarget((DropTarget) cell);
            }
        }
        dragInfo = null;
    }

    /**
     * Finds the cell under the drop point on the current screen.
     */
    private CellLayout findDropCell(int x, int y) {
        final CellLayout layout = (CellLayout) getChildAt(currentScreen);
        layout.pointToCell(x + getScrollX() - layout.getLeft(), y - layout.getTop(), targetCell);
        return layout;
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
                              DragView dragView, Object dragInfo) {
        final View child = findDropCell(x, y).getChildAtCell(targetCell[0], targetCell[1]);
        // The dragged item's own cell counts as free.
        return child == null || (this.dragInfo != null && child == this.dragInfo.hostView);
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
                       DragView dragView, Object dragInfo) {
        final CellLayout layout = findDropCell(x, y);
        if (source == this && this.dragInfo != null) {
            final View cell = this.dragInfo.hostView;
            if (currentScreen != this.dragInfo.spanCount) {
                ((CellLayout) getChildAt(this.dragInfo.spanCount)).removeView(cell);
                layout.addView(cell);
            }
            layout.markOccupied(cell, targetCell);
            LauncherModel.moveItem((ItemInfo) dragInfo, -100L, currentScreen, targetCell[0], targetCell[1]);
        } else {
            // An app dragged out of a folder gets an icon of its own on the desktop.
            final AppInfo item = (AppInfo) dragInfo;
            addInScreen(launcher.createAppIcon(layout, item), currentScreen, targetCell[0], targetCell[1], 1, 1);
            LauncherModel.placeItem(item, -100L, currentScreen, targetCell[0], targetCell[1]);
        }
    }

    @Override
    public boolean completeDrop(DragSource source, Object dragInfo) {
        return true;
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
                            DragView dragView, Object dragInfo) {
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
                           DragView dragView, Object dragInfo) {
    }

    @Override
    public void onDragExit(DragSource source, DropTarget target, int x, int y, int xOffset, int yOffset,
                           DragView dragView, Object dragInfo) {
    }
}
