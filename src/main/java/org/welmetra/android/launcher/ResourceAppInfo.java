package org.welmetra.android.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Represents an application in the applications list or workspace. Resource
 * applications are built from an activity class and resources of this
 * application.
 */
final class ResourceAppInfo extends AppInfo {

    /**
     * Creates a new resource application.
     * 
     * @param label Name of the application presented to the user.
     * @param icon Icon of the application presented to the user.
     * @param intent Intent defining the activity or service to launch in
     *            application.
     * @param componentName {@link ComponentName} ComponentName of the
     *            application.
     */
    private ResourceAppInfo(final CharSequence label, final Bitmap icon,
        final Intent intent, final ComponentName componentName) {
		
		// Resource items get type 0, unlike the 1 used by AppInfo's own constructor.
		itemType = 0;
		
        // AppInfo's no-argument constructor runs first, so field defaults such as background 8,
        // version "1.0.0" and visible true still apply.
        this.title = label;
        this.icon = icon;
        this.intent = intent;
        this.componentName = componentName;
    }

    /**
     * Creates a new resource application.
     * 
     * @param context Application {@link Context}.
     * @param activityClass {@link Class} to open activity from.
     * @param labelId Resource identifier of application name.
     * @param iconId Resource identifier of bitmap icon.
     * @return Newly create {@link ResourceAppInfo}, or null if context or
     *         class is missing.
     */
    static ResourceAppInfo create(final Context context,
        final Class activityClass, final int labelId, final int iconId) {

        // Make sure parameters are valid.
        if (context == null || activityClass == null) {
            return null;
        }

        // Resolve application label and icon.
        final Resources resources = context.getResources();
        // Only the icon lookup below is guarded; a missing label id throws out of create.
        final CharSequence label = resources.getText(labelId);
        Bitmap bitmap = null;
        try {
            final Drawable drawable = resources.getDrawable(iconId);
            // Drawables that are not BitmapDrawable leave the icon null.
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
        } catch (final Resources.NotFoundException notFound) {

            // Icon not found. Continue without it.
        }

        // Create launch intent.
        final Intent launchIntent = new Intent(context, activityClass);
        // The activity started from this intent is cleared from its task when that task is reset.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // Create resource application.
        return new ResourceAppInfo(label, bitmap, launchIntent,
            launchIntent.getComponent());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.welmetra.android.launcher.AppInfo#isRemovable()
     */
    @Override
    boolean isRemovable() {
        return false;
    }
}
