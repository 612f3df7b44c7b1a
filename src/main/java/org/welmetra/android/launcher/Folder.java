/*
 * Shows an open folder's apps in a grid and acts as both the start and the target of drags. A tap
 * launches the app, or uninstalls it while delete mode is on. A long press starts a move drag,
 * hides the item, and onDragFinished then shows it again and, on success, removes it from the
 * folder. Drops of apps from other containers are added, sorted and reported to the workspace. The
 * title, lock and unlock buttons open launcher prompts. After fromXml inflates the panel,
 * setLauncher, setListener and bindInfo must be called before use. While a drag is prepared,
 * garbageView captures focus requests until finishDrag clears it.
 */
package org.welmetra.android.launcher;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;

final class Folder extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DragSource, DropTarget {
    private GridView contentGrid;
    private Button titleButton;

    private FolderInfo info;
    private FolderAdapter adapter;
    private LauncherActivity launcher;

    private boolean deleteMode;
    private ImageButton closeButton;
    private ImageButton lockButton;
    private ImageButton unlockButton;

    private DragController listener;
    /**
     * The item picked up by the last long press; it stays hidden in the grid until onDragFinished
     * makes it visible again.
     */
    private AppInfo draggedItem;

    public Folder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAlwaysDrawnWithCacheEnabled(false);
    }

    static Folder fromXml(Context context) {
        return (Folder) LayoutInflater.from(context).inflate(R.layout.folder_page, null);
    }

    void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDragFinished(View panelView, boolean success) {
        // On success the item leaves this folder and the workspace's view of the folder is
        // updated; on failure it only reappears in the grid.
        if (success) {
            draggedItem.visible = true;
            info.removeItem(draggedItem);
            refreshAdapter();
            launcher.getWorkspace().updateFolder(info);
        } else {
            draggedItem.visible = true;
            refreshAdapter();
        }
    }

    void setLauncher(LauncherActivity launcher) {
        this.launcher = launcher;
    }

    public void setListener(DragController dc) {
        listener = dc;
    }

    @Override
    public void onDragExit(DragSource source, DropTarget target, int x, int y, int xOffset, int yOffset,
                           DragView dragView, Object dragInfo) {
        // The folder closes only when a drag that began in this panel moves onto some other
        // target.
        if (source == this && target != this) {
            launcher.closeFolder(this);
            launcher.updatePreview();
        }
    }

    void bindInfo(FolderInfo folderInfo) {
        info = folderInfo;
        titleButton.setText(info.title);

        //noinspection unchecked
        adapter = new FolderAdapter(getContext(), info.contents);
        contentGrid.setAdapter(adapter);
    }

    void setDeleteMode(boolean mode) {
        deleteMode = mode;
        final FolderAdapter adt = adapter;
        if (adt != null) {
            adt.setShaking(mode);
            adt.notifyDataSetChanged();
        }
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
                              DragView dragView, Object dragInfo) {
        ItemInfo item = (ItemInfo) dragInfo;
        // Only item types 0 and 1 from another container are accepted: an item whose container is
        // this folder's id, for example 5 dropped on folder 5, returns false.
        switch (item.itemType) {
            case 0:
            case 1:
                if (item.container != info.id) {
                    return true;
                }
                break;
        }

        return false;
    }

    @Override
    public boolean completeDrop(DragSource source, Object dragInfo) {
        return true;
    }

    FolderInfo getInfo() {
        return info;
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset,
                       DragView dragView, Object dragInfo) {
        // Only an AppInfo is added; other drag infos leave the folder unchanged.
        if (dragInfo instanceof AppInfo) {
            AppInfo item = (AppInfo) dragInfo;
            info.addItem(item);
            info.sortItems();
            refreshAdapter();
            // Passes this folder's id as the container and zeros for the three position arguments,
            // after the contents have been sorted.
            LauncherModel.placeItem(item, info.id, 0, 0, 0);
            launcher.getWorkspace().updateFolder(info);
        }
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
                           DragView dragView, Object dragInfo) {
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
                            DragView dragView, Object dragInfo) {
    }

    void refreshTitle() {
        titleButton.setText(info.title);
    }

    void updateButtons() {
        if (info.locked) {
            unlockButton.setVisibility(VISIBLE);
            lockButton.setVisibility(GONE);
        } else {
            lockButton.setVisibility(VISIBLE);
            unlockButton.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
                launcher.closeFolder(this);
                break;
            case R.id.lock:
                // Focus goes to the garbage view, which is non-null only between prepareForDrag
                // and finishDrag, before the prompt opens.
                if (garbageView != null) {
                    garbageView.requestFocus();
                }
                launcher.promptLockFolder(info);
                break;
            case R.id.unlock:
                if (garbageView != null) {
                    garbageView.requestFocus();
                }
                launcher.promptUnlockFolder(info);
                break;
            case R.id.title:
                if (garbageView != null) {
                    garbageView.requestFocus();
                }
                launcher.promptRenameFolder(info);
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        contentGrid = (GridView) findViewById(R.id.content);
        contentGrid.setOnItemClickListener(this);
        contentGrid.setOnItemLongClickListener(this);

        titleButton = (Button) findViewById(R.id.title);
        titleButton.setOnClickListener(this);

        closeButton = (ImageButton) findViewById(R.id.close);
        closeButton.setOnClickListener(this);

        lockButton = (ImageButton) findViewById(R.id.lock);
        lockButton.setOnClickListener(this);

        unlockButton = (ImageButton) findViewById(R.id.unlock);
        unlockButton.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        AppInfo item = (AppInfo) parent.getItemAtPosition(position);

        if (deleteMode) {
            launcher.uninstallApp(item);
        } else {
            final int[] coords = new int[2];
            view.getLocationOnScreen(coords);
            // The launch intent carries the cell's screen rectangle; a cell at (100, 200) sized 80
            // by 90 gives Rect(100, 200, 180, 290).
            item.intent.setSourceBounds(
                    new Rect(coords[0], coords[1], coords[0] + view.getWidth(), coords[1] + view.getHeight()));
            launcher.launchItem(item);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // Outside touch mode the long press is not consumed and no drag starts.
        if (!view.isInTouchMode()) {
            return false;
        }

        AppInfo item = (AppInfo) parent.getItemAtPosition(position);
        // The drag location is read before edit and delete mode are switched on, because delete
        // mode refreshes the adapter.
        int[] location = listener.getDragLocation(view);

        launcher.setEditMode(true);
        setDeleteMode(true);

        listener.startDragFromItem(view, location[0], location[1], this, item, DragController.DRAG_ACTION_MOVE);
        // draggedItem must be set for onDragFinished, which reads it without a null check.
        draggedItem = item;
        item.visible = false;
        refreshAdapter();

        return true;
    }

    void prepareForDrag() {
        updateButtons();

        FolderAdapter adt = adapter;
        if (adt != null) {
            // Marks every item visible, so one hidden by an earlier long press shows again before
            // the next drag.
            int counts = adt.getCount();
            for (int i = 0; i < counts; i++) {
                ((AppInfo) adt.getItem(i)).visible = true;
            }
        }
        contentGrid.requestLayout();

        garbageView = launcher.getWorkspace().getGarbageVivew();
    }

    void finishDrag() {
        Workspace workspace = launcher.getWorkspace();
        workspace.endFolderDrag();
        garbageView = null;
        // Hands focus back to the workspace's current screen once this panel no longer redirects
        // focus.
        workspace.getChildAt(workspace.getCurrentScreen()).requestFocus();
    }

    private View garbageView;

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // While a garbage view is set, focus requests go to it instead of this panel.
        if (garbageView != null) {
            return garbageView.requestFocus();
        }
        return super.requestFocus(direction, previouslyFocusedRect);
    }
}
