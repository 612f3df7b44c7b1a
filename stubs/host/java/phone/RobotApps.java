/*
 * Stand-in for other installed robot apps: each is a package with one activity answering MAIN with
 * a robot's category (or roboid.intent.category.ALL), optionally with the meta-data
 * roboid.group.id, installed in and removed from the phone's package manager (Robolectric's), which
 * then tells the running apps as a phone does (PACKAGE_ADDED, or REMOVED and ADDED with
 * EXTRA_REPLACING for a new version; PACKAGE_REMOVED); needs() gives a package the resource string
 * with the launcher version its app needs. The start command calls installSamples():
 * the apps the launcher grid shows.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.shadows.ShadowPackageManager;

public final class RobotApps {

    private RobotApps() {
    }

    /** Apps for Albert robots and for every robot, two of them in the games folder, one in books; one for Alpha. */
    public static void installSamples(Context context) {
        String albert = "kr.dalbevio.physical.albert";
        install(context, "org.example.draw", "Drawing", albert, null);
        install(context, "org.example.dance", "Dance", albert, null);
        install(context, "org.example.piano", "Piano", "roboid.intent.category.ALL", null);
        install(context, "org.example.race", "Race", albert, "org.welmetra.folder.game");
        install(context, "org.example.maze", "Maze", "roboid.intent.category.ALL", "org.welmetra.folder.game");
        install(context, "org.example.tales", "Tales", albert, "org.welmetra.folder.book");
        install(context, "org.example.lights", "Lights", "kr.dalbevio.physical.alpha", null);
    }

    /** Installs package pkg with the activity pkg.MainActivity labelled label (a new version if it is there). */
    public static ComponentName install(Context context, String pkg, String label, String category, String group) {
        ComponentName component = new ComponentName(pkg, pkg + ".MainActivity");
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = component.getClassName();
        activity.nonLocalizedLabel = label;
        activity.exported = true;
        if (group != null) {
            activity.metaData = new Bundle();
            activity.metaData.putString("roboid.group.id", group);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        activity.applicationInfo = info.applicationInfo;
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        boolean replacing = packages.getInternalMutablePackageInfo(pkg) != null;
        if (replacing) {
            packages.removePackage(pkg);
            tell(context, Intent.ACTION_PACKAGE_REMOVED, pkg, true);
        }
        packages.installPackage(info);
        packages.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        packages.addIntentFilterForActivity(component, filter);
        tell(context, Intent.ACTION_PACKAGE_ADDED, pkg, replacing);
        return component;
    }

    /** Gives the installed package the string roboid_welmetra_api: the launcher version its app needs. */
    public static void needs(Context context, String pkg, String launcherVersion) {
        Resources own = context.getResources();
        ShadowPackageManager.resources.put(pkg, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String inPackage) {
                return name.equals("roboid_welmetra_api") && type.equals("string") && inPackage.equals(pkg) ? 1 : 0;
            }

            @Override
            public String getString(int id) {
                return launcherVersion;
            }
        });
    }

    /** Uninstalls the package. */
    public static void remove(Context context, String pkg) {
        shadowOf(context.getPackageManager()).removePackage(pkg);
        tell(context, Intent.ACTION_PACKAGE_REMOVED, pkg, false);
    }

    private static void tell(Context context, String action, String pkg, boolean replacing) {
        Intent intent = new Intent(action, Uri.fromParts("package", pkg, null));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        context.sendBroadcast(intent);
    }
}
