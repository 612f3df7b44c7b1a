/*
 * Holds the idle entries found for a robot and records what each package update added, removed or
 * refreshed. Entries are activities (type 0) and services (type 1) that answer the
 * roboid.intent.action.IDLE action with the robot's label category or roboid.intent.category.ALL;
 * each query here is limited to one package. loadPackage, reloadPackage and removePackage move
 * items between entries and the added, removed and changed lists, which IdlePackageTask later
 * drains. addEntry keeps at most one entry per type and non-null component.
 */
package org.welmetra.android.idle;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.welmetra.android.robot.RobotEntry;

final class IdleEntryRegistry {
    /**
     * Entries in insertion order. After a full load, indexes 0 and 1 hold the type 1 and type 0
     * "none" items (when they were created), and the restore defaults rely on this.
     */
    ArrayList entries;
    /**
     * Deltas since IdlePackageTask last drained them; that task replaces each non-empty list with
     * a new one.
     */
    ArrayList added;
    ArrayList removed;
    ArrayList changed;

    /**
     * Runs two queries, one for the robot's label category and one for the shared ALL category,
     * both restricted to packageName. The results are appended, so a component matching both
     * appears twice and addEntry drops the second copy. Any null argument gives an empty list.
     */
    private static List queryActivities(Context context, String packageName, String label) {
        if(context == null || packageName == null || label == null) {
            return new ArrayList();
        }

        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent("roboid.intent.action.IDLE", (Uri)null);
        intent.addCategory(label);
        intent.setPackage(packageName);

        final Intent intent2 = new Intent("roboid.intent.action.IDLE", (Uri)null);
        intent2.addCategory("roboid.intent.category.ALL");
        intent2.setPackage(packageName);

        final ArrayList list = new ArrayList();
        final List activities = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
        if(activities != null) {
            list.addAll(activities);
        }
        final List activities2 = pm.queryIntentActivities(intent2, PackageManager.GET_META_DATA);
        if(activities2 != null) {
            list.addAll(activities2);
        }
        return list;
    }

    /**
     * Duplicate check for addEntry. A null component never counts as a duplicate, so a non-null
     * item without a component is always added.
     */
    private static boolean containsComponent(List entries, int type, ComponentName component) {
        if(component != null) {
            final int count = entries.size();
            for(int i = 0; i < count; i++) {
                final IdleItem entry = (IdleItem)entries.get(i);
                final ComponentName componentName = entry.component;
                if(entry.type == type && componentName != null && componentName.equals(component)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches by class name only, because the query's setPackage already fixes the package. A null
     * class name means no match.
     */
    private static boolean hasActivity(List infos, ComponentName component) {
        final String className = component.getClassName();
        if(className == null) {
            return false;
        }
        for(ResolveInfo info : (List<ResolveInfo>)infos) {
            if(info.activityInfo != null && className.equals(info.activityInfo.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Service counterpart of queryActivities, with the same two categories and the same empty-list
     * rule.
     */
    private static List queryServices(Context context, String packageName, String label) {
        if(context == null || packageName == null || label == null) {
            return new ArrayList();
        }

        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent("roboid.intent.action.IDLE", (Uri)null);
        intent.addCategory(label);
        intent.setPackage(packageName);

        final Intent intent2 = new Intent("roboid.intent.action.IDLE", (Uri)null);
        intent2.addCategory("roboid.intent.category.ALL");
        intent2.setPackage(packageName);

        final ArrayList list = new ArrayList();
        final List services = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
        if(services != null) {
            list.addAll(services);
        }
        final List services2 = pm.queryIntentServices(intent2, PackageManager.GET_META_DATA);
        if(services2 != null) {
            list.addAll(services2);
        }
        return list;
    }

    /**
     * Service counterpart of hasActivity, matching serviceInfo names.
     */
    private static boolean hasService(List infos, ComponentName component) {
        final String className = component.getClassName();
        if(className == null) {
            return false;
        }
        for(ResolveInfo info : (List<ResolveInfo>)infos) {
            if(info.serviceInfo != null && className.equals(info.serviceInfo.name)) {
                return true;
            }
        }
        return false;
    }

    IdleEntryRegistry() {
        this.entries = new ArrayList();
        this.added = new ArrayList();
        this.removed = new ArrayList();
        this.changed = new ArrayList();
    }

    /**
     * Bounds-checked: with 2 entries, indexes 0 and 1 return items, while 2 and -1 return null.
     */
    IdleItem getEntry(final int n) {
        final int size = this.entries.size();
        return (n >= 0 && n < size) ? (IdleItem)this.entries.get(n) : null;
    }

    /**
     * Returns the first entry of the given type whose component has exactly this package and
     * class. Used to restore saved "package/class" choices and to refresh entries during
     * reloadPackage.
     */
    IdleItem findEntry(int type, String packageName, String className) {
        if(packageName == null || className == null) {
            return null;
        }
        for(IdleItem entry : (ArrayList<IdleItem>)entries) {
            final ComponentName componentName = entry.component;
            if(entry.type == type && componentName != null && packageName.equals(componentName.getPackageName()) && className.equals(componentName.getClassName())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Also empties the deltas, so a full load starts with nothing pending.
     */
    void clear() {
        this.entries.clear();
        this.added.clear();
        this.removed.clear();
        this.changed.clear();
    }

    /**
     * Adds the package's activities as type 0 and its services as type 1. Components already
     * present stay unchanged, and only new ones go to added. Any null argument does nothing.
     */
    void loadPackage(final Context context, final String s, final RobotEntry robotEntry) {
        if(context == null || s == null || robotEntry == null) {
            return;
        }
        final List activities = queryActivities(context, s, robotEntry.getLabel());
        if(activities.size() > 0) {
            final Iterator iterator = activities.iterator();
            while (iterator.hasNext()) {
                this.addEntry(IdleItem.fromResolveInfo(context, ((ResolveInfo)iterator.next()), 0));
            }
        }
        final List services = queryServices(context, s, robotEntry.getLabel());
        if(services.size() > 0) {
            final Iterator iterator2 = services.iterator();
            while (iterator2.hasNext()) {
                this.addEntry(IdleItem.fromResolveInfo(context, (ResolveInfo)iterator2.next(), 1));
            }
        }
    }

    /**
     * Walks backwards so that removing index i does not shift items not yet visited. Every entry
     * of the package moves to removed, while items without a component stay.
     */
    void removePackage(String packageName) {
        if(packageName != null) {
            final ArrayList entries = this.entries;
            for(int i = entries.size() - 1; i >= 0; i--) {
                final IdleItem entry = (IdleItem)entries.get(i);
                final ComponentName componentName = entry.component;
                if(componentName != null && packageName.equals(componentName.getPackageName())) {
                    this.removed.add(entry);
                    entries.remove(i);
                }
            }
        }
    }

    /**
     * Every append to entries goes through here. A null item, or an existing type and component
     * pair, is skipped, so added lists each new item once.
     */
    void addEntry(IdleItem entry) {
        if(entry == null || containsComponent(this.entries, entry.type, entry.component)) {
            return;
        }
        this.entries.add(entry);
        this.added.add(entry);
    }

    /**
     * Syncs one package with what the package manager now resolves, activities first and then
     * services.
     */
    void reloadPackage(Context context, String packageName, RobotEntry robot) {
        if(context == null || packageName == null || robot == null) {
            return;
        }
        final List activities = queryActivities(context, packageName, robot.getLabel());
        // When the query finds nothing, this block is skipped and the package's type 0 entries
        // stay as they are.
        if(activities.size() > 0) {
            // First drops the package's type 0 entries whose class no longer resolves, walking
            // backwards so that removing by index skips nothing.
            for(int i = this.entries.size() - 1; i >= 0; i--) {
                final IdleItem entry3 = (IdleItem)this.entries.get(i);
                final ComponentName componentName2 = entry3.component;
                if(entry3.type == 0 && componentName2 != null && packageName.equals(componentName2.getPackageName()) && !hasActivity(activities, componentName2)) {
                    this.removed.add(entry3);
                    this.entries.remove(i);
                }
            }
            // Then refreshes entries that still resolve, recording them in changed, and adds new
            // ones. For example, entries A and B with resolved B and C give removed A, changed B
            // and added C.
            for(int n = activities.size(), j = 0; j < n; j++) {
                final ResolveInfo resolveInfo = (ResolveInfo)activities.get(j);
                if(resolveInfo.activityInfo != null) {
                    IdleItem findEntry = this.findEntry(0, resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    if(findEntry == null) {
                        findEntry = IdleItem.fromResolveInfo(context, resolveInfo, 0);
                        this.addEntry(findEntry);
                    }
                    else {
                        findEntry.fillFromResolveInfo(context, resolveInfo);
                        this.changed.add(findEntry);
                    }
                }
            }
        }
        final List services = queryServices(context, packageName, robot.getLabel());
        // The same steps run for services as type 1, regardless of whether any activity was found.
        if(services.size() > 0) {
            for(int k = this.entries.size() - 1; k >= 0; k--) {
                final IdleItem entry2 = (IdleItem)this.entries.get(k);
                final ComponentName componentName3 = entry2.component;
                if(entry2.type == 1 && componentName3 != null && packageName.equals(componentName3.getPackageName()) && !hasService(services, componentName3)) {
                    this.removed.add(entry2);
                    this.entries.remove(k);
                }
            }
            for(int count = services.size(), l = 0; l < count; l++) {
                final ResolveInfo resolveInfo2 = (ResolveInfo)services.get(l);
                if(resolveInfo2.serviceInfo != null) {
                    IdleItem findEntry2 = this.findEntry(1, resolveInfo2.serviceInfo.packageName, resolveInfo2.serviceInfo.name);
                    if(findEntry2 == null) {
                        findEntry2 = IdleItem.fromResolveInfo(context, resolveInfo2, 1);
                        this.addEntry(findEntry2);
                    }
                    else {
                        findEntry2.fillFromResolveInfo(context, resolveInfo2);
                        this.changed.add(findEntry2);
                    }
                }
            }
        }
    }
}
