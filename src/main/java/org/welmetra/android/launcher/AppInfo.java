package org.welmetra.android.launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

/**
 * Represents an application in the application list or workspace.
 */
class AppInfo extends ItemInfo {

    /** Intent defining which activity or service to launch. */
    Intent intent;

    /** Icon presented to the user. */
    Bitmap icon;

    CharSequence groupId;

    CharSequence subLabel;

    /** Display name of the app's group, used as folder title and history provider. */
    CharSequence groupTitle;

    /** Android API level the app declares through roboid_android_api. */
    int androidApi;

    int background = 8;

    /** Version the launching context must have at least. */
    String version = "1.0.0";

    boolean visible = true;

	/**
	 * The component name this item is for.
	 */
	ComponentName componentName;

    AppInfo() {}

    /**
     * Private constructor.
     * 
     * @param label Name of the application presented to the user.
     * @param icon Icon of the application presented to the user.
     * @param intent Intent defining the activity or service to launch in
     *            application.
     * @param componentName {@link ComponentName} ComponentName of the
     *            application.
     */
    private AppInfo(final CharSequence label, final Bitmap icon, final Intent intent, final ComponentName componentName) {
		
		// Items built from a ResolveInfo get type 1; ResourceAppInfo uses 0.
		itemType = 1;
		
        // The label goes into the inherited title field.
        this.title = label;
        this.icon = icon;
        this.intent = intent;
        this.componentName = componentName;
    }

    /** Creates the intent launching the given component. */
    private static Intent createLaunchIntent(final ComponentName componentName) {

        // Create the intent for launching:
        // Start activity in a new task, reset the task if needed and keep it
        // out of the recent tasks.
        final Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setComponent(componentName);
        // The new task does not appear in the recent tasks list, and an existing task is reset if
        // needed when it is brought forward.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return launchIntent;
    }

    /**
     * Creates AppInfo icon from <code>ResolveInfo</code>.
     * 
     * @param resolveInfo {@link ResolveInfo} to take applicaton info from.
     * @param resolver {@link AppInfoResolver} to resolve application info.
     * @return Newly created {@link AppInfo}, or null if no AppInfo could be
     *         created.
     */
    static AppInfo fromResolveInfo(final ResolveInfo resolveInfo,
        final AppInfoResolver resolver) {

        // Make sure input is valid.
        if (resolveInfo == null || resolver == null) {
            // Either argument being null yields null instead of an exception.
            return null;
        }
        final ActivityInfo activityInfo = resolveInfo.activityInfo;
        // Both package and class name are needed to build the ComponentName, so a missing one
        // yields null.
        if (activityInfo == null || activityInfo.packageName == null
            || activityInfo.name == null) {
            return null;
        }

        // Create basic application information.
        final CharSequence label = resolver.getLabel(resolveInfo);
        final Bitmap bitmap = resolver.getIcon(resolveInfo);
        final ComponentName componentName = new ComponentName(
            activityInfo.packageName, activityInfo.name);
        final Intent launchIntent = AppInfo.createLaunchIntent(componentName);
        final AppInfo appInfo = new AppInfo(label, bitmap, launchIntent,
            componentName);

        // Apply the resolver's metadata.
        resolver.applyGroupMetadata(appInfo, resolveInfo);
        resolver.applyApiMetadata(appInfo, activityInfo.packageName);

        // All done.
        return appInfo;
    }

    @Override
    void toContentValues(final ContentValues contentValues) {
        super.toContentValues(contentValues);
        // The intent is stored as its URI string from toUri(0), or as null when there is no
        // intent.
        contentValues.put("_intent", this.intent != null ? this.intent.toUri(0) : null);
    }

    @Override
	boolean isRemovable() {
		return true;
	}

	/**
	 * Fills this item from <code>ResolveInfo</code>.
	 * 
	 * @param resolveInfo {@link ResolveInfo} to take applicaton info from.
	 * @param resolver {@link AppInfoResolver} to resolve application info.
	 */
    void bindResolveInfo(final ResolveInfo resolveInfo,
        final AppInfoResolver resolver) {

        // Make sure input is valid.
        if (resolveInfo == null || resolver == null) {
            // Invalid input returns early and leaves every field of this item unchanged.
            return;
        }
        final ActivityInfo activityInfo = resolveInfo.activityInfo;
        if (activityInfo == null || activityInfo.packageName == null
            || activityInfo.name == null) {
            return;
        }

        // Create basic application information.
        this.title = resolver.getLabel(resolveInfo);
        this.icon = resolver.getIcon(resolveInfo);
        this.componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
        // The intent is rebuilt from the new component, so title, icon, component and intent
        // always change together.
        this.intent = AppInfo.createLaunchIntent(this.componentName);

        // Apply the resolver's metadata.
        resolver.applyGroupMetadata(this, resolveInfo);
        resolver.applyApiMetadata(this, activityInfo.packageName);
    }
}
