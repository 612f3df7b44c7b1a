/*
 * Turns PackageManager ResolveInfo entries into the icon, label and metadata fields that launcher
 * items carry. getIcon and getLabel fall back to a default when the entry is null or yields
 * nothing. The default icon is drawn once, on first need, and the same bitmap is reused
 * afterwards. applyGroupMetadata reads the activity's meta-data bundle to set a group id and
 * title. applyApiMetadata reads named string resources from the target package to set androidApi
 * and version.
 */
package org.welmetra.android.launcher;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

final class AppInfoResolver {

	private final PackageManager packageManager;
	private final Context context;
	
	/**
	 * Stays null until getIcon first needs a fallback, then the same bitmap is returned for every
	 * later null entry or missing icon.
	 */
	private Bitmap defaultIcon;
	
	AppInfoResolver(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }
	
	/**
	 * Math.max clamps to at least 1 because a drawable with no intrinsic size reports -1, and
	 * createBitmap rejects sizes below 1; for example, -1 by -1 becomes a 1 by 1 bitmap.
	 */
	private Bitmap createDefaultIcon() {
		Drawable drawable = packageManager.getDefaultActivityIcon();
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
    
    /**
     * Both a null entry and a null loaded drawable take the cached default path; only a real
     * drawable goes through IconCache.createIcon.
     */
    Bitmap getIcon(ResolveInfo info) {
    	Bitmap bitmap = null;
		if(info == null) {
			if(defaultIcon == null) {
				defaultIcon = createDefaultIcon();
			}
			bitmap = defaultIcon;
		} else {
			Drawable drawable = info.loadIcon(packageManager);
			if(drawable == null) {
				if(defaultIcon == null) {
					defaultIcon = createDefaultIcon();
				}
				bitmap = defaultIcon;
			} else {
				bitmap = IconCache.createIcon(drawable, context);
			}
		}
		return bitmap;
	}
    
    /**
     * A null entry gives an empty label, never null; a null loaded label falls back to the
     * activity class name.
     */
    CharSequence getLabel(ResolveInfo info) {
    	CharSequence label = "";
		if(info == null) {
			label = "";
		} else {
			label = info.loadLabel(packageManager);
			if(label == null) {
				label = info.activityInfo.name;
			}
		}
		return label;
	}
    
    /**
     * The group id is matched against the six known ids ignoring case. A missing bundle returns
     * early and leaves both fields untouched, while a bundle without the key sets groupId to null.
     */
    void applyGroupMetadata(AppInfo info, ResolveInfo resolveInfo) {
    	if(info == null || resolveInfo == null) return;
    	Bundle metaData = resolveInfo.activityInfo.metaData;
		if(metaData == null) return;
		String group = metaData.getString("roboid.group.id");
		if(group != null) {
    		if(group.equalsIgnoreCase("org.welmetra.folder.book")) {
    			info.groupTitle = context.getText(R.string.group_book);
    		} else if(group.equalsIgnoreCase("org.welmetra.folder.card")) {
    			info.groupTitle = context.getText(R.string.group_card);
    		} else if(group.equalsIgnoreCase("org.welmetra.folder.board")) {
    			info.groupTitle = context.getText(R.string.group_board);
    		} else if(group.equalsIgnoreCase("org.welmetra.folder.game")) {
    			info.groupTitle = context.getText(R.string.group_game);
    		} else if(group.equalsIgnoreCase("org.welmetra.folder.story")) {
    			info.groupTitle = context.getText(R.string.group_story);
    		} else if(group.equalsIgnoreCase("org.welmetra.folder.coding")) {
    			info.groupTitle = context.getText(R.string.group_coding);
    		} else {
    			// An unknown group id sets groupId to null and leaves groupTitle as it was.
    			group = null;
    		}
    	}
		// groupId holds the group id as written in the metadata, case kept, or null.
		info.groupId = group;
    }
    
    /**
     * getIdentifier returns 0 for a missing resource, so each field changes only when its resource
     * exists; for example, a value of "21" sets androidApi to 21. Any exception, such as an
     * unknown package, is swallowed and leaves the fields as they were.
     */
    void applyApiMetadata(AppInfo info, String packageName) {
    	if(info == null || packageName == null) return;
    	try {
			Resources resources = packageManager.getResourcesForApplication(packageName);
			int resId = resources.getIdentifier(
					"roboid_android_api",
					"string", packageName);
			if(resId != 0) {
				String api = resources.getString(resId);
				if(api != null) {
					try {
						// A non-numeric value leaves androidApi unchanged.
						info.androidApi = Integer.parseInt(api);
					} catch (NumberFormatException e) {
                    }
				}
			}
			// This lookup does not depend on the first one and runs even when roboid_android_api
			// is absent.
			resId = resources.getIdentifier(
					"roboid_welmetra_api",
					"string", packageName);
			if(resId != 0) {
				String api = resources.getString(resId);
				if(api != null) {
					info.version = api;
				}
			}
		} catch (Exception e) {
		}
    }
}
