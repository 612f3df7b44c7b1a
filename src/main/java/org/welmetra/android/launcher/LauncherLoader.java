/*
 * Loads installed apps and the saved desktop layout into LauncherModel's static desktopItems and
 * folders, then hands them to the registered callbacks. On a first load, run collects apps into
 * launcher.finder and restores database rows into a five-screen occupancy grid. It then puts every
 * still-unplaced app into a free cell or a group folder and sorts the folders. Only then does it
 * mark the model loaded and post four callback tasks. Once loaded, a run only reposts those tasks.
 * stop() sets a flag that is checked between steps and per row, and validCallbacks lets each
 * posted task skip itself.
 */
package org.welmetra.android.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welmetra.android.market.AppsActivity;

/**
 * 加载应用程序与工作区条目的任务
 * 先加载应用，再加载工作区条目，把未放置的应用放到桌面或文件夹中，最后通过LauncherCallbacks返回结果
 */
class LauncherLoader implements Runnable {
    final LauncherModel launcher;
    private Context context;
    /**
     * Set only by stop(). Once it is true, a first load skips every remaining step, so loaded
     * stays false and no callback tasks are posted.
     */
    private boolean stopped;

    LauncherLoader(LauncherModel model, Context context) {
        this.launcher = model;
        this.context = context;
    }

    /**
     * 查找或创建文件夹,根据传入的ItemInfo创建文件夹
     */
    private FolderInfo findOrCreateFolder(Map folders, AppInfo info, ItemInfo occupied[][][], int position[]) {
        FolderInfo folder;
        CharSequence group = info.groupId;

        // A folder already mapped for this group id is returned as is; only a group missing from
        // the map creates one.
        if ((folder = ((FolderInfo) (folders.get(group)))) == null) {
            boolean aresult;
            folder = new FolderInfo();
            // findFreeCell writes the folder's screen and cell and marks that cell occupied before
            // the folder is saved there on the desktop (container -100).
            aresult = findFreeCell(folder, occupied, position);
            if (aresult) {
                folder.title = info.groupTitle;
                folder.group = group;
                LauncherModel.addItem(folder, -100L, folder.screen, folder.cellX, folder.cellY);
                folders.put(group, folder);
            } else {
                // 没有空位时，使用最后一屏右下角的格子
                ItemInfo item = occupied[4][Workspace.cellCountX - 1][Workspace.cellCountY - 1];
                // An app in the corner is replaced by a new default-named folder that takes it in.
                // That folder is not put into the group map, so later apps of the same group fail
                // the lookup again and reach this corner folder through the FolderInfo branch.
                if (item instanceof AppInfo) {
                    folder.title = LauncherModel.getDefaultFolderName(context);
                    LauncherModel.addItem(folder, -100L, 4, Workspace.cellCountX - 1, Workspace.cellCountY - 1);
                    AppInfo child = (AppInfo) item;
                    folder.addItem(child);
                    LauncherModel.moveItem(child, folder.id, 0, 0, 0);
                    occupied[4][Workspace.cellCountX - 1][Workspace.cellCountY - 1] = folder;
                } else if (item instanceof FolderInfo) {
                    // A folder already in the corner is returned instead, and the FolderInfo
                    // created above is left unsaved.
                    folder = (FolderInfo) item;
                }
            }
        }
        return folder;
    }

    /**
     * 加载工作空间的所有条目
     */
    private void loadWorkspaceItems(Map apps, ItemInfo occupied[][][]) {
        // Rows are filtered by the controller's label. Without a controller or label, nothing is
        // restored and every app is left for bindAllItems to place.
        if (LauncherModel.controller == null || LauncherModel.controller.getLabel() == null)
            return;

        String controller = "_controller='" + LauncherModel.controller.getLabel() + "'";
        Cursor cursor = LauncherModel.database.query(null, controller, null, null);
        if (cursor == null)
            return;

        try {

            Intent intent;
            long id;
            long folderId;
            // A missing column makes getColumnIndexOrThrow throw before any row is read; the
            // finally block still closes the cursor.
            int idIdx = cursor
                    .getColumnIndexOrThrow("_id");

            int itemTypeIdx = cursor
                    .getColumnIndexOrThrow("_itemType");

            int containerIdx = cursor
                    .getColumnIndexOrThrow("_container");

            int screenIdx = cursor
                    .getColumnIndexOrThrow("_screen");

            int cellXIdx = cursor
                    .getColumnIndexOrThrow("_cellX");

            int cellYIdx = cursor
                    .getColumnIndexOrThrow("_cellY");

            int titleIdx = cursor
                    .getColumnIndexOrThrow("_title");

            int lockIdx = cursor
                    .getColumnIndexOrThrow("_lock");

            int passwordIdx = cursor
                    .getColumnIndexOrThrow("_password");

            int intentIdx = cursor
                    .getColumnIndexOrThrow("_intent");

            int groupIdx = cursor
                    .getColumnIndexOrThrow("_group");

           // The stop flag is rechecked before each row, so stop() ends the restore between rows.
           while (!stopped && cursor.moveToNext()) {
                try {

                    // Any exception in a row is caught below and skips only that row. An example
                    // is a screen or cell outside the occupancy grid. Item types other than 0, 1
                    // and 2 are ignored.
                    switch (cursor.getInt(itemTypeIdx)) {
                        case 0: // 应用
                        case 1: // 快捷方式
                            String uri = cursor.getString(intentIdx);
                            intent = null;
                            try {
                                // A row whose intent string cannot be parsed is skipped without
                                // being deleted.
                                intent = Intent.parseUri(uri, 0);
                            } catch (URISyntaxException e) {
                                break;
                            }
                            ComponentName cn = intent.getComponent();
                            // apps holds only non-null component names, so an intent without a
                            // component also finds no app, and its row is deleted.
                            AppInfo info = (AppInfo) apps.get(cn);
                            if (info == null) {
                                // 应用已不存在，删除该条目
                                id = cursor.getLong(idIdx);
                                String where = "_id='" + id + "'";
                                LauncherModel.database.delete(where, null);
                                continue;
                            }
                            info.id = cursor.getLong(idIdx);
                            long container = cursor.getInt(containerIdx);
                            info.container = container;
                            info.screen = cursor.getInt(screenIdx);
                            info.cellX = cursor.getInt(cellXIdx);
                            info.cellY = cursor.getInt(cellYIdx);
                            // Only an app whose cell could be claimed is removed from apps. If its
                            // desktop cell is already held, it stays in apps and bindAllItems
                            // places it again.
                            boolean occupiedDesktop = reserveCell(occupied, info);
                            if (occupiedDesktop) {
                                if (container == -100L) {
                                    LauncherModel.desktopItems.add(info);
                                } else {
                                    // 容器是文件夹
                                    FolderInfo folder = launcher
                                            .getOrCreateFolder(container);
                                    folder.addItem(info);
                                }
                                apps.remove(cn);
                            }
                            break;
                        case 2: // 文件夹
                            id = cursor.getLong(idIdx);
                            folderId = id;
                            FolderInfo folderInfo = launcher.getOrCreateFolder(id);

                            folderInfo.id = folderId;
                            folderInfo.container = -100L;
                            folderInfo.screen = cursor.getInt(screenIdx);
                            folderInfo.cellX = cursor.getInt(cellXIdx);
                            folderInfo.cellY = cursor.getInt(cellYIdx);
                            folderInfo.title = cursor.getString(titleIdx);
                            folderInfo.locked = (cursor.getInt(lockIdx) > 0);
                            folderInfo.password = cursor.getString(passwordIdx);
                            folderInfo.group = cursor.getString(groupIdx);
                            // A folder whose cell is already taken is not added to
                            // desktopItems.
                            boolean occupied2 = reserveCell(occupied, folderInfo);
                            // Only a folder that got its cell enters LauncherModel.folders, which
                            // bindAllItems indexes by group. A folder that lost its cell is
                            // therefore not reused for its group.
                            if (occupied2) {
                                LauncherModel.desktopItems.add(folderInfo);
                                LauncherModel.folders.put(folderId, folderInfo);

                            }
                            break;
                    }

                } catch (Exception e) {
                }
            }

        } finally {
            cursor.close();
        }
    }

    /**
     * Scans screens 0 to 4, each row by row and each row left to right, starting at the screen,
     * column and row saved in position (indices 0, 1 and 2). The first empty cell goes to info, is
     * marked occupied and is written back into position, so the next search starts there and moves
     * past it. For example, with cellCountX 4 and position {0, 3, 1}, it checks column 3 of row 1,
     * then row 2 from column 0.
     */
    private boolean findFreeCell(ItemInfo info, ItemInfo occupied[][][], int position[]) {
        for (int i = position[0]; i < 5; i++) {
            for (int j = position[2]; j < Workspace.cellCountY; j++) {
                for (int k = position[1]; k < Workspace.cellCountX; k++) {
                    if (occupied[i][k][j] != null) {
                        continue;
                    }
                    info.screen = i;
                    info.cellX = k;
                    info.cellY = j;
                    occupied[i][k][j] = info;
                    position[0] = i;
                    position[1] = k;
                    position[2] = j;
                    return true;
                }

                position[1] = 0;
            }

            position[2] = 0;
        }

        // false means every cell from the saved start through the last screen's bottom-right
        // corner was taken. The callers then use that corner as overflow.
        return false;
    }

    /**
     * Returns false when another item already holds the desktop cell, so the caller skips this
     * item. Items inside a folder return true without touching the grid. The indices come straight
     * from the row, so values outside the grid throw.
     */
    private boolean reserveCell(ItemInfo occupied[][][], ItemInfo info) {
        boolean result;
        // -100 表示桌面容器，只有桌面上的条目占用格子
        if (info.container == -100L) {
            if (occupied[info.screen][info.cellX][info.cellY] != null) {
                result = false;
            } else {
                occupied[info.screen][info.cellX][info.cellY] = info;
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Returns early without a controller or context, leaving finder with only what run added
     * before. Activities are gathered for the controller's label category and a fixed ALL
     * category. Each one is converted with AppInfo.fromResolveInfo and added to finder. At the
     * end, finder.addedItems is replaced by an empty list, so these apps are not later posted as
     * new by PackageUpdateTask, which drains that list.
     */
    private void loadApps() {
        if (LauncherModel.controller == null || context == null)
            return;

        final PackageManager packageManager = context.getPackageManager();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(LauncherModel.controller.getLabel());

        final Intent extraIntent = new Intent(Intent.ACTION_MAIN, null);
        extraIntent.addCategory("roboid.intent.category.ALL");

        final List<ResolveInfo> apps = new ArrayList<ResolveInfo>();

        List<ResolveInfo> applications;

        applications = packageManager.queryIntentActivities(mainIntent,
                PackageManager.GET_META_DATA);

        // A null result from either query is skipped.
        if (applications != null) {
            apps.addAll(applications);
        }

        applications = packageManager.queryIntentActivities(extraIntent,
                PackageManager.GET_META_DATA);

        if (applications != null) {
            apps.addAll(applications);
        }

        final int count = apps.size();
        for (int i = 0; i < count; i++) {
            launcher.finder.addItem(AppInfo.fromResolveInfo(
                    apps.get(i), launcher.resolver));
        }

        // 清空新增条目列表
        launcher.finder.addedItems = new ArrayList<>();
    }

    /**
     * Saves info on the desktop at the next free cell from position. When every cell is taken, the
     * item in the last screen's bottom-right corner is the overflow. An app there is moved into a
     * new default-named folder saved in its place, and info joins that folder. A folder there
     * simply takes info.
     */
    private void placeOrMoveItem(Map folders, AppInfo info, ItemInfo occupied[][][], int position[]) {
        boolean aresult = findFreeCell(info, occupied, position);
        if (aresult) {
            LauncherModel
                    .addItem(info, -100L,
                            info.screen, info.cellX, info.cellY);
        } else {
            // 没有空位时，放入最后一屏右下角的文件夹
            ItemInfo item = occupied[4][Workspace.cellCountX - 1][Workspace.cellCountY - 1];
            if (item instanceof AppInfo) {
                FolderInfo folder = new FolderInfo();
                folder.title = LauncherModel.getDefaultFolderName(context);
                LauncherModel.addItem(folder, -100L, 4, Workspace.cellCountX - 1, Workspace.cellCountY - 1);
                AppInfo child = (AppInfo) item;
                folder.addItem(child);
                LauncherModel.moveItem(child, folder.id, 0, 0, 0);
                occupied[4][Workspace.cellCountX - 1][Workspace.cellCountY - 1] = folder;
                folder.addItem(info);
                LauncherModel.addItem(info, folder.id, 0, 0, 0);
            } else if (item instanceof FolderInfo) {
                FolderInfo folder = (FolderInfo) item;
                folder.addItem(info);
                LauncherModel.addItem(info, folder.id, 0, 0, 0);
            }
        }
    }

    /**
     * Places every app still in appMap. Resource apps go first, each into its own cell, and are
     * removed from appMap. Then apps without a group id get a cell, and the others join the folder
     * for their group id, which is created if needed. aposition is shared, so each search
     * resumes after the last filled cell.
     */
    private void bindAllItems(Map appMap, ItemInfo occupied[][][]) {
        HashMap<CharSequence, FolderInfo> folderTitles = new HashMap<CharSequence, FolderInfo>();
        Collection<FolderInfo> folders = LauncherModel.folders.values();
        for (FolderInfo folder : folders) {
            if (folder.group != null) {
                folderTitles.put(folder.group, folder);
            }
        }

        // Shared start point for findFreeCell across all placements below, starting at screen 0,
        // column 0, row 0. Apps therefore fill cells in scan order without rescanning those before
        // the last one filled.
        int aposition[] = new int[3];
        // Removal waits for a second loop, because removing from appMap while iterating its
        // values() view would throw ConcurrentModificationException.
        ArrayList<ComponentName> appsForRemove = new ArrayList<ComponentName>();

        Collection<AppInfo> apps = appMap.values();
        for (AppInfo app : apps) {
            // Resource apps, such as the built-in market entry added in run, are placed before the
            // others, so they get the earliest free cells.
            if (app instanceof ResourceAppInfo) {
                placeOrMoveItem(folderTitles, app, occupied, aposition);
                appsForRemove.add(app.componentName);
            }
        }
        for (ComponentName component : appsForRemove) {
            appMap.remove(component);
        }

        apps = appMap.values();
        for (AppInfo app : apps) {
            if (app.groupId == null) {
                placeOrMoveItem(folderTitles, app, occupied, aposition);
            } else {
                // A grouped app takes no cell of its own; only a newly created group folder uses
                // one.
                FolderInfo folder = findOrCreateFolder(folderTitles, app, occupied, aposition);
                if (folder != null) {
                    folder.addItem(app);
                    LauncherModel.addItem(app, folder.id, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Posts four tasks to launcher.cache in this order: startBinding, bindAllItems with
     * desktopItems, a no-op, then finishBinding. Each task holds the callbacks seen now and checks
     * them again through validCallbacks when it runs. Nothing is posted when no callbacks are
     * registered.
     */
    private void scheduleCallbacks() {
        if (launcher.callbacks != null) {
            final LauncherCallbacks callbacks = launcher.callbacks.get();
            if (callbacks != null) {
                launcher.cache.post(new CallbackFinishTask(this, callbacks));
                launcher.cache.post(new CallbackBindAppsTask(this, callbacks));
                launcher.cache.post(new CallbackNoopTask(this));
                launcher.cache.post(new CallbackResumeTask(this, callbacks));
            }
        }
    }

    /**
     * Returns the registered callbacks only when this loader is not stopped and they are the same
     * object as caller; otherwise it returns null. A task posted for replaced callbacks, or one
     * run after stop(), therefore does nothing. The check runs under launcher.lock.
     */
    LauncherCallbacks validCallbacks(LauncherCallbacks caller) {
        synchronized (launcher.lock) {
            LauncherCallbacks stored = null;
            if (!stopped) {
                if (launcher.callbacks != null) {
                    stored = launcher.callbacks.get();
                    if (stored != caller) {
                        stored = null;
                    } else if (stored == null) {
                        stored = null;
                    }
                }
            }
            return stored;
        }
    }

    /**
     * Sets the flag checked between load steps and per database row; notify wakes one thread
     * waiting on this loader's monitor.
     */
    void stop() {
        synchronized (this) {
            stopped = true;
            notify();
        }
    }

    /**
     * 加载程序的过程:
     * 1.如果尚未加载，清空旧数据，加载应用，再加载工作区条目
     * 2.把还没有放置的应用放到桌面或文件夹中，然后调度回调
     * 3.如果已经加载，只调度回调
     * 每一步之后检查是否已被停止
     */
    @Override
    public void run() {
        // 如果已经加载，跳过初始化，只调度回调任务即可
        if (!launcher.loaded) {
            // These lists are static and are cleared first, so a load after an interrupted one
            // starts empty instead of adding the same items again.
            LauncherModel.desktopItems.clear();
            LauncherModel.folders.clear();

            launcher.finder.clearAll();

            // 添加内置资源应用(应用市场)
            ResourceAppInfo appSettings = ResourceAppInfo.create(
                    context.getApplicationContext(), AppsActivity.class,
                    R.string.builtin_market_app_name, R.drawable.ic_market);

            if (appSettings != null) {
                launcher.finder.addItem(appSettings);
            }

            // 加载所有应用程序
            loadApps();

            if (!stopped) {
                // finder.items is cloned, so the maps below are built from a snapshot.
                ArrayList<AppInfo> allApps = (ArrayList<AppInfo>) launcher.finder.items
                        .clone();
                HashMap<ComponentName, AppInfo> allAppsMap = new HashMap<ComponentName, AppInfo>();

                // componentMap is cleared and refilled inside one block synchronized on it. Apps
                // without a component name go into neither map and so are never placed.
                synchronized (LauncherModel.componentMap) {

                    LauncherModel.componentMap.clear();
                    for (AppInfo info : allApps) {
                        ComponentName cn = info.componentName;
                        if (cn != null) {
                            allAppsMap.put(cn, info);
                            LauncherModel.componentMap.put(cn, info);
                        }
                    }
                }

                if (!stopped) {
                    // 添加包含工作区项的所有屏幕
                    ItemInfo occupied[][][] = new ItemInfo[5][Workspace.cellCountX][Workspace.cellCountY];

                    // 加载工作区中的条目
                    loadWorkspaceItems(allAppsMap, occupied);

                    if (!stopped) {
                        // 给每个屏幕添加东西,此操作具有副作用(并且无法返回有意义的内容)
                        bindAllItems(allAppsMap, occupied);

                        if (!stopped) {
                            Collection<FolderInfo> folders = LauncherModel.folders.values();
                            for (FolderInfo folder : folders) {
                                folder.sortItems();
                            }

                            if (!stopped) {
                                if (LauncherModel.controller != null) {
                                    LauncherDatabase.removeStaleItems(LauncherModel.controller.getLabel(),
                                            launcher);
                                }

                                // 最后一步,绑定元素
                                this.launcher.loaded = true;

                                scheduleCallbacks();
                            }
                        }
                    }
                }
            }
        } else {
            // Already loaded: the static lists are delivered again as they are, with no package or
            // database query.
            scheduleCallbacks();
        }

        // 清除引用
        context = null;
synchronized (launcher.lock) {
            // 只有当前加载器仍是本实例时才清除
            if (launcher.loader == this) {
                launcher.loader = null;
            }
        }
    }

}
