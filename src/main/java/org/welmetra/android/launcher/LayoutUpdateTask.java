/*
 * Places a list of desktop items, apps or folders, onto one screen of the workspace. Each item
 * takes the next vacant cell from the layout, is saved on the desktop and gets a new icon. When
 * screen 4 has no vacant cell, the item in its bottom-right cell is turned into, or used as, an
 * overflow folder. That item and every later item are merged into it. Handled items are taken out
 * of the list, so what remains found no place. Afterwards the folder is sorted, its icon
 * refreshed, replaced views removed and any open folder refreshed.
 */
package org.welmetra.android.launcher;

import android.view.View;

import java.util.ArrayList;

class LayoutUpdateTask implements Runnable {
    final Workspace workspace;
    private final ArrayList items;
    private final CellLayout layout;
    /**
     * Receives each vacant cell from findVacantCell and is reused for every item.
     */
    private final int[] cell;
    private final int screen;

    LayoutUpdateTask(Workspace workspace, ArrayList items, CellLayout layout, int cell[], int screen) {
        this.workspace = workspace;
        this.items = items;
        this.layout = layout;
        this.cell = cell;
        this.screen = screen;
    }

    public void run() {
        FolderInfo folder = null;
        FolderIcon folderIcon = null;
        final Workspace workspace = this.workspace;
        final ArrayList items = this.items;
        final CellLayout layout = this.layout;
        final int[] cell = this.cell;
        final int screen = this.screen;
        // Handled items are gathered here and removed from items after the loop, since removing
        // during the for-each would throw ConcurrentModificationException.
        final ArrayList removed = new ArrayList<ItemInfo>();
        // Views replaced by the overflow folder are removed only after the loop.
        final ArrayList<View> toRemove = new ArrayList<View>();
        for (ItemInfo obj : (ArrayList<ItemInfo>) items) {
            // Once an overflow folder exists, every later item goes into it without a cell search.
            if (folder != null) {
                if (obj instanceof AppInfo) {
                    folder.addItem((AppInfo) obj);
                    LauncherModel.addItem(obj, folder.id, 0, 0, 0);
                    removed.add(obj);
                } else if (obj instanceof FolderInfo) {
                    // A folder item is dissolved: its apps are saved under the overflow folder,
                    // and the folder entry leaves items.
                    FolderInfo objFolder = (FolderInfo) obj;
                    ArrayList<AppInfo> infos;
                    infos = objFolder.contents;
                    for (AppInfo app : infos) {
                        folder.addItem(app);
                        LauncherModel.addItem(app, folder.id, 0, 0, 0);
                    }
                    removed.add(obj);
                }
            } else if (layout.findVacantCell(cell, 1, 1)) {
                LauncherModel.addItem(obj, -100L, screen, cell[0], cell[1]);
                if (obj instanceof AppInfo) {
                    AppInfo app = (AppInfo) obj;
                    View shortcut = workspace.launcher.createAppIcon(layout, app);
                    workspace.addInScreen(shortcut, screen, cell[0], cell[1], 1, 1);
                    removed.add(obj);
                } else if (obj instanceof FolderInfo) {
                    FolderInfo folderInfo = (FolderInfo) obj;
                    FolderIcon icon = workspace.launcher.createFolderIcon(layout, folderInfo);
                    workspace.addInScreen(icon, screen, cell[0], cell[1], 1, 1);
                    removed.add(obj);
                    // The folder is added first, then each of its apps is saved with folderInfo.id
                    // as its container.
                    for (AppInfo app : (ArrayList<AppInfo>) folderInfo.contents) {
                        LauncherModel.addItem(app, folderInfo.id, 0, 0, 0);
                    }
                }
            } else if (screen == 4) {
                // 最后一屏已满时，并入右下角的文件夹
                View cellView = layout.getChildAtCell(Workspace.cellCountX - 1, Workspace.cellCountY - 1);

                // An empty corner cell leaves the item in items, and each following item meets the
                // same empty corner and stays there too.
                if (cellView != null) {
                    Object tag = cellView.getTag();

                    // An app in the corner is replaced by a new default-named folder saved at that
                    // cell, and the app is moved into it. Its old view is only queued for removal
                    // while the new folder icon is added.
                    if (tag instanceof AppInfo) {
                        AppInfo app = (AppInfo) tag;
                        folder = new FolderInfo();
                        folder.title = LauncherModel.getDefaultFolderName(workspace.launcher);
                        LauncherModel.addItem(folder, -100L, 4, Workspace.cellCountX - 1, Workspace.cellCountY - 1);
                        folder.addItem(app);
                        LauncherModel.moveItem(app, folder.id, 0, 0, 0);
                        toRemove.add(cellView);
                        folderIcon = workspace.launcher.createFolderIcon(layout, folder);
                        workspace.addInScreen(folderIcon, screen, folder.cellX, folder.cellY, 1, 1);
                    } else if (tag instanceof FolderInfo) {
                        // A folder already in the corner is reused, and its view becomes the icon
                        // refreshed below.
                        folder = (FolderInfo) tag;
                        folderIcon = (FolderIcon) cellView;
                    }

                    if ( folder != null) {
                        if (obj instanceof AppInfo) {
                            folder.addItem((AppInfo) obj);
                            LauncherModel.addItem(obj, folder.id, 0, 0, 0);
                            removed.add(obj);
                        } else if (obj instanceof FolderInfo) {
                            FolderInfo folderInfo = (FolderInfo) obj;
                            ArrayList<AppInfo> infos;
                            infos = folderInfo.contents;
                            for (AppInfo app : infos) {
                                folder.addItem(app);
                                LauncherModel.addItem(app, folder.id, 0, 0, 0);
                            }
                            removed.add(obj);
                        }
                    }
                }
            }
        }

        items.removeAll(removed);

        // Sorted once, after every item has joined.
        if (folder != null) {
            folder.sortItems();

        }
        // folderIcon is set only on the corner path, so a folder placed in a vacant cell is not
        // refreshed here.
        if (folderIcon != null) {
            folderIcon.updateCount();
            folderIcon.refreshPreview();
            folderIcon.refreshBadge();
            folderIcon.invalidate();
        }

        final int count = toRemove.size();
        for (int i = 0; i < count; i++) {
            View v = toRemove.get(i);
            // removeViewInLayout does not request a layout by itself, hence the requestLayout and
            // invalidate below once anything was removed.
            layout.removeViewInLayout(v);
            // A removed view that is a drop target is also unregistered from the drag controller.
            if (v instanceof DropTarget) {
                workspace.dragController.removeDropTarget((DropTarget) v);
            }
        }

        if (count > 0) {
            layout.requestLayout();
            layout.invalidate();
        }
        // An open folder's adapter is refreshed because its contents may have changed.
        Folder f = workspace.getOpenFolder();
        if (f != null) {
            f.refreshAdapter();
        }

    }

}
