/*
 * Keeps the launcher's list of app entries for one robot controller and records every change in
 * three side lists. loadPackage and reloadPackage ask the PackageManager for a package's MAIN
 * activities. They turn each ResolveInfo into an AppInfo through the shared resolver and merge it
 * into items, while removePackage drops a package's entries. Each addition, removal or in-place
 * rebind is also appended to addedItems, removedItems or updatedItems, and only clearAll empties
 * them, so a caller reads and clears those logs between rounds.
 */
package org.welmetra.android.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.welmetra.android.robot.RobotEntry;

final class AppList
{
	private final AppInfoResolver builder;
	/**
	 * items is the live list; the other three only grow until clearAll and record what changed in
	 * it.
	 */
	ArrayList addedItems;
	ArrayList items;
	ArrayList removedItems;
	ArrayList updatedItems;

	AppList(AppInfoResolver resolver)
	{
		addedItems = new ArrayList(42);
		items = new ArrayList(42);
		removedItems = new ArrayList();
		updatedItems = new ArrayList();
		builder = resolver;
	}

	/**
	 * Returns one package's activities that answer MAIN with either the controller's category or
	 * the shared ALL category, the two results concatenated, so an activity in both appears twice;
	 * any null argument gives an empty list.
	 */
	private static List queryActivities(Context context, String packageName, String controllerName)
	{
		if (context == null || packageName == null || controllerName == null)
			return new ArrayList();
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent("android.intent.action.MAIN", null);
		intent.addCategory(controllerName);
		intent.setPackage(packageName);
		Intent allIntent = new Intent("android.intent.action.MAIN", null);
		allIntent.addCategory("roboid.intent.category.ALL");
		allIntent.setPackage(packageName);
		List list = new ArrayList();
		List resolveList = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
		if (resolveList != null)
			list.addAll(resolveList);
		resolveList = pm.queryIntentActivities(allIntent, PackageManager.GET_META_DATA);
		if (resolveList != null)
			list.addAll(resolveList);
		return list;
	}

	/**
	 * Linear scan on the componentName field, which addItem uses to drop duplicates; list entries
	 * with a null component never match.
	 */
	private static boolean containsComponent(List list, ComponentName componentname)
	{
		int step = list.size();
		int i = 0;
		do
		{
			if (i >= step)
				return false;
			ComponentName mComponent = ((AppInfo)list.get(i)).componentName;
			if (mComponent != null && mComponent.equals(componentname))
				return true;
			i++;
		} while (true);
	}

	/**
	 * Compares class names only, since callers pass resolves already limited to one package;
	 * results without activityInfo or a name are skipped.
	 */
	private static boolean containsClassName(List resolves, ComponentName component)
	{
		Iterator iterator;
		ResolveInfo resolve;
		String className = component.getClassName();
		String mClassName;
		if (className == null)
			return false;
		iterator = resolves.iterator();
		do
		{
			if (!iterator.hasNext())
				return false;
			resolve = (ResolveInfo)iterator.next();
			if (resolve.activityInfo == null)
				continue;
			mClassName = resolve.activityInfo.name;
			if (mClassName == null)
				continue;
			if (className.equals(mClassName))
				return true;			
		} while (true);
	}

	/**
	 * Matches the entry whose launch intent targets exactly this package and class; entries with
	 * no intent or no explicit component are skipped.
	 */
	AppInfo findItem(String packageName, String className)
	{
		if (packageName == null || className == null)
			return null;
		Iterator iterator = items.iterator();
		AppInfo appInfo;
		ComponentName component;
		do
		{
			if (!iterator.hasNext())
				return null;
			appInfo = (AppInfo)iterator.next();
			if (appInfo.intent == null)
				continue;
			component = appInfo.intent.getComponent();
			if (component == null)
				continue;
			if (packageName.equals(component.getPackageName()) && className.equals(component.getClassName()))
				return appInfo;			
		} while (true);
	}

	void clearAll()
	{
		items.clear();
		addedItems.clear();
		removedItems.clear();
		updatedItems.clear();
	}

	/**
	 * An activity returned by both queries is offered twice, and addItem drops the second copy.
	 */
	void loadPackage(Context context, String packageName, RobotEntry robot)
	{
		if (context == null || packageName == null || robot == null)
			return;
		List activities = queryActivities(context, packageName, robot.getLabel());
		if (activities.size() > 0)
		{
			ResolveInfo resolve;
			for (Iterator iterator = activities.iterator(); iterator.hasNext(); addItem(AppInfo.fromResolveInfo(resolve, builder)))
				resolve = (ResolveInfo)iterator.next();

		}
	}

	/**
	 * Walks from the end so removing index i never shifts an entry not yet visited; each removed
	 * entry is logged in removedItems.
	 */
	void removePackage(String mpackGainstall)
	{
		if (mpackGainstall == null)
			return;
		int i;
		ArrayList appList = items;
		i = appList.size();
		do
		{
			if (--i < 0)
				return;
			AppInfo appInfo = (AppInfo)appList.get(i);
			if (appInfo.intent == null)
				continue;
			ComponentName component = appInfo.intent.getComponent();
			if (component == null)
				continue;
			if (mpackGainstall.equals(component.getPackageName()))
			{
				removedItems.add(appInfo);
				appList.remove(i);
			}			
		} while (true);
	}

	/**
	 * Entries without a componentName are ignored, and a duplicate is neither added nor logged.
	 */
	void addItem(AppInfo appInfo)
	{
		if (appInfo == null || appInfo.componentName == null)
			return;
		if (containsComponent(items, appInfo.componentName))
			return;
		items.add(appInfo);
		addedItems.add(appInfo);
	}

	AppInfo findByPackage(String packageName)
	{
		if (packageName == null)
			return null;
		Iterator iterator = items.iterator();
		AppInfo appInfo;
		ComponentName component;
		do
		{
			if (!iterator.hasNext())
				return null;
			appInfo = (AppInfo)iterator.next();
			if (appInfo.intent == null)
				continue;
			component = appInfo.intent.getComponent();
			if (component == null)
				continue;
			if (packageName.equals(component.getPackageName()))
				return appInfo;			
		} while (true);
	}

	/**
	 * With no matching activities, every entry of the package is removed, as in removePackage.
	 */
	void reloadPackage(Context context, String packageName, RobotEntry robot)
	{
		if (context == null || packageName == null || robot == null)
			return;
		List appList = queryActivities(context, packageName, robot.getLabel());
		if (appList.size() <= 0)
		{
			int i = items.size();
			do
			{
				if (--i < 0)
					return;
				AppInfo appInfo = (AppInfo)items.get(i);
				if (appInfo.intent == null)
					continue;
				ComponentName component = appInfo.intent.getComponent();
				if (component == null)
					continue;
				if (packageName.equals(component.getPackageName()))
				{
					removedItems.add(appInfo);
					items.remove(i);
				}				
			} while (true);
		} else
		{
			// Drops this package's entries whose class is gone from the query result, walking
			// backwards for the same index reason as removePackage.
			for (int i = items.size() - 1; i >= 0; i--)
			{
				AppInfo appInfo = (AppInfo)items.get(i);
				if (appInfo.intent != null)
				{
					ComponentName component = appInfo.intent.getComponent();
					if (component != null && packageName.equals(component.getPackageName()) && !containsClassName(appList, component))
					{
						removedItems.add(appInfo);
						items.remove(i);
					}
				}
			}

			// Rebinds surviving entries and adds new ones. Example: items hold A and B and the
			// query now returns B and C; A goes to removedItems, B to updatedItems and C to
			// addedItems. A result seen in both queries is rebound and logged twice.
			int count = appList.size();
			for (int i = 0; i < count; i++)
			{
				ResolveInfo resolve = (ResolveInfo)appList.get(i);
				if (resolve.activityInfo == null || resolve.activityInfo.applicationInfo == null)
					continue;
				AppInfo update;
				update = findItem(resolve.activityInfo.applicationInfo.packageName, resolve.activityInfo.name);
				if (update == null)
				{
					addItem(AppInfo.fromResolveInfo(resolve, builder));
				} else
				{
					update.bindResolveInfo(resolve, builder);
					updatedItems.add(update);
				}
			}

		}
	}
}
