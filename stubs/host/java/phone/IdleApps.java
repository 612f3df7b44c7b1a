/*
 * Stand-in for other installed apps that offer robots something to do while the phone is idle: a
 * sample app with an idle action (a service) and a screensaver (an activity), both answering
 * roboid.intent.action.IDLE for the given robot category, registered with the phone's package
 * manager (Robolectric's). The start command may call install(app, "roboid.intent.category.ALL").
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import org.robolectric.shadows.ShadowPackageManager;

public final class IdleApps {

    public static final String PACKAGE = "org.example.idle";
    public static final ComponentName ACTION = new ComponentName(PACKAGE, PACKAGE + ".DanceService");
    public static final ComponentName SCREENSAVER = new ComponentName(PACKAGE, PACKAGE + ".StarsActivity");

    public static void install(Context context, String category) {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        IntentFilter filter = new IntentFilter("roboid.intent.action.IDLE");
        filter.addCategory(category);
        ServiceInfo service = packages.addServiceIfNotPresent(ACTION);
        describe(service, "Dance");
        packages.addOrUpdateService(service);
        packages.addIntentFilterForService(ACTION, filter);
        ActivityInfo activity = packages.addActivityIfNotPresent(SCREENSAVER);
        describe(activity, "Stars");
        packages.addOrUpdateActivity(activity);
        packages.addIntentFilterForActivity(SCREENSAVER, filter);
    }

    private static void describe(ComponentInfo info, String label) {
        info.nonLocalizedLabel = label;
        info.metaData = new Bundle();
        info.metaData.putString("roboid.idle.provider", "Example Studio");
    }
}
