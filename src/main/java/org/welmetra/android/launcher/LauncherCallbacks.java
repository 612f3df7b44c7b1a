/*
 * Receiver that the model reports binding to. LauncherModel holds it only through a WeakReference
 * and checks isBusy before reloading when external apps become available.
 */
package org.welmetra.android.launcher;

import java.util.List;
import java.util.Map;

public interface LauncherCallbacks {

    public void startBinding();

    public void finishBinding();

    public boolean isBusy();

    public void bindItems(List<ItemInfo> shortcuts, boolean animate);

    public void bindFolders(Map<Long,FolderInfo> folders, List<ItemInfo> items);

    public void bindAllItems(List<ItemInfo> items);

    public void unbindItems(List<ItemInfo> shortcuts);
}
