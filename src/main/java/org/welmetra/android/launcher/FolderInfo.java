/*
 * Holds a folder's lock flag, password, group and list of AppInfo contents. addItem keeps at most
 * one entry per component, isRemovable allows removal only of an unlocked empty folder, sortItems
 * orders contents by title with the shared collator, and toContentValues adds lock, password and
 * group columns.
 */
package org.welmetra.android.launcher;

import android.content.ComponentName;
import android.content.ContentValues;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

final class FolderInfo extends ItemInfo {
	/**
	 * Default-locale collator, also used by TitleComparator.
	 */
	static final Collator collator = Collator.getInstance();
	static final Comparator nameComparator = new TitleComparator();

	boolean locked;
	boolean opened;

	CharSequence password;
	CharSequence group;
	ArrayList contents = new ArrayList();

	/**
	 * Constructor
	 */
	FolderInfo() {
		itemType = 2;
	}

	private AppInfo findItem(String packageName, String clsName) {
		if (packageName == null || clsName == null) {   	
			return null;
		} else {
			for (AppInfo appInfo : (ArrayList<AppInfo>)contents) {
				if (appInfo.intent != null) {
					ComponentName cn = appInfo.intent.getComponent();
					if (cn != null && packageName.equals(cn.getPackageName()) && clsName.equals(cn.getClassName())) {
						return appInfo;
					}
				}
			}
		}
		return null;
	}

	@Override
	void toContentValues(ContentValues values) {
		super.toContentValues(values);
		// Lock is stored as 1 or 0; a null password or group is written as null.
		values.put("_lock", Integer.valueOf(locked ? 1 : 0));
		values.put("_password", password != null ? password.toString() : null);
		values.put("_group", group != null ? group.toString() : null);
	}

	/**
	 * Items without an intent or component are never added, nor one whose package and class match
	 * an existing entry.
	 */
	void addItem(AppInfo appInfo) {
		if (appInfo != null) {
			if (!contents.contains(appInfo)) {
				if (appInfo.intent != null) {
					ComponentName cn = appInfo.intent.getComponent();
					if (cn != null) {
						final AppInfo other = findItem(cn.getPackageName(), cn.getClassName());
						if (other == null) {
							contents.add(appInfo);
						}
					}
				}
			}
		}
	}

	@Override
	boolean isRemovable() {
		return !locked && contents.isEmpty();
	}

	void sortItems() {
		Collections.sort(contents, nameComparator);
	}

	void removeItem(AppInfo appInfo) {
		if (appInfo != null) {
			contents.remove(appInfo);
		}
	}
}
