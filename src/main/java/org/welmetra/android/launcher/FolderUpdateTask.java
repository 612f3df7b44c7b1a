package org.welmetra.android.launcher;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Regroups apps from the removed list that the model does not already contain. Apps without a
 * group id go into newFolders as desktop items. The others join the folder for their group id,
 * either an existing one or one created here.
 */
class FolderUpdateTask implements Runnable {
    final Workspace workspace;
    private final Map items;
    private final List changed;
    private final ArrayList newItems;

    FolderUpdateTask(Workspace workspace, Map folders, List removed,
                     ArrayList newFolders) {
        this.workspace = workspace;
        this.items = folders;
        this.changed = removed;
        this.newItems = newFolders;
    }

    public void run() {
        final Map folders = this.items;
        final List removed = this.changed;
        final Workspace workspace = this.workspace;
        final ArrayList newFolders = this.newItems;

        // 按分组建立文件夹索引
        HashMap<CharSequence, FolderInfo> folderTitles = new HashMap<CharSequence, FolderInfo>();
        Collection<FolderInfo> folders1 = folders.values();
        for (FolderInfo folder : folders1) {
            if (folder.group != null) {
                folderTitles.put(folder.group, folder);
            }
        }

        for (AppInfo info : (List<AppInfo>) removed) {
            // Apps the model already holds are skipped.
            boolean bind = LauncherModel.containsApp(info);
            if (!bind) {
                CharSequence groupName = info.groupId;

                if (groupName == null) {
                    info.container = -100L;
                    newFolders.add(info);
                } else {
                    FolderInfo folderInfo = folderTitles.get(groupName);
                    if (folderInfo == null) {
                        // 创建文件夹
                        folderInfo = new FolderInfo();
                        folderInfo.container = -100L;
                        folderInfo.title = info.groupTitle;
                        folderInfo.group = groupName;
                        folderInfo.addItem(info);
                        newFolders.add(folderInfo);
                        // Indexed so that later apps with the same group id in this run join this
                        // folder instead of creating another.
                        folderTitles.put(groupName, folderInfo);
                    } else {
                        folderInfo.addItem(info);
                        LauncherModel.addItem(info, folderInfo.id, 0, 0, 0);
                        // Re-sorted after each addition so the icon preview below shows the new
                        // order.
                        folderInfo.sortItems();
                        // 更新文件夹图标
                        View view = workspace.findViewForItem(folderInfo);
                        // Only a folder shown as a FolderIcon is refreshed; one without a view
                        // just keeps the new item.
                        if (view instanceof FolderIcon) {
                            FolderIcon folderIcon = (FolderIcon) view;
                            folderIcon.updateCount();
                            folderIcon.refreshPreview();
                            folderIcon.refreshBadge();
                            folderIcon.invalidate();
                        }
                    }
                }
            }
        }
    }
}
