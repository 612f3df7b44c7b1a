/*
 * Static front for the launch history store. The constructor opens the store into a static field,
 * and until then every static method returns null or does nothing. Entries are keyed by component.
 * removeStaleItems deletes keys whose app the model no longer finds, then trims that controller's
 * history.
 */
package org.welmetra.android.launcher;

import android.database.Cursor;

import java.util.Iterator;
import java.util.List;

import org.welmetra.android.application.SmartApplication;

public final class LauncherDatabase
{
    private static LaunchHistory store;

    /**
     * Each construction replaces the shared store for every caller.
     */
    public LauncherDatabase(SmartApplication application)
    {
        store = new LaunchHistory(application.getApplicationContext());
    }

    public static Cursor query(String controller)
    {
        return controller == null || store == null ? null : store.queryHistory(controller);
    }

    public static void removeStaleItems(String controller, LauncherModel model)
    {
        if(controller == null || model == null || store == null)
            return;
        Cursor cursor = store.queryHistory(controller);
        if(cursor != null)
        {
            try
            {
                // Keys are read as "package/class", so "pkg/pkg.Main" gives package pkg and class
                // pkg.Main; a key with fewer than two parts is left alone.
                int columnIndex = cursor.getColumnIndexOrThrow("_component");
                do
                {
                    if(!cursor.moveToNext())
                        break;
                    try
                    {
                        String componentKey = cursor.getString(columnIndex);
                        if(componentKey == null)
                            continue;
                        String[] info = componentKey.split("/");
                        if(info != null && info.length >= 2)
                        {
                            String packageName = info[0];
                            String className = info[1];
                            if(model.findAppByPackage(packageName, className) == null)
                                store.removeComponentKey(componentKey);
                        }
                    }
                    catch(Exception _ex) { }
                } while(true);
            }
            finally
            {
                // Closed even when getColumnIndexOrThrow throws because the column is missing.
                cursor.close();
            }
            store.trimHistory(controller);
        }
    }

    public static void saveItem(String controller, AppInfo app)
    {
        if(controller != null && app != null && store != null)
            store.upsertEntry(controller, app.componentName, app.title, app.groupTitle);
    }

    public static void deleteItems(List items)
    {
        if(items == null || store == null)
            return;
        for(Iterator iterator = items.iterator(); iterator.hasNext(); store.removeComponent(((AppInfo)iterator.next()).componentName));
    }

    public static void saveItems(List items)
    {
        if(items == null || store == null)
            return;
        for(Iterator iterator = items.iterator(); iterator.hasNext();)
        {
            AppInfo app = (AppInfo)iterator.next();
            store.updateComponentInfo(app.componentName, app.title, app.groupTitle);
        }
    }

    /**
     * Closes the store but keeps the static reference.
     */
    public void clear()
    {
        if(store != null)
            store.close();
    }
}
