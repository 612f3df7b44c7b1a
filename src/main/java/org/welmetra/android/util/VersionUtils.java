/*
 * Static helpers for reading the app's version name, comparing dotted version strings, and
 * launching the background VersionChecker. Both comparisons parse the leading dot-separated parts
 * as integers and return 1, 0 or -1 depending on which side is newer. Any input they cannot judge
 * yields 0, the same as equal versions.
 */
package org.welmetra.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class VersionUtils {

  /**
   * Compares the first three parts in order and stops at the first difference; later parts are
   * ignored. E.g. "2.10.0" against "2.9.5": 2 equals 2, then 10 > 9, so 1. Null input, fewer than
   * three parts, or a non-numeric part reached by the comparison (such as "3-beta") returns 0.
   */
  public static int compareVersionNames(String storedVersionName, String packageVersionName) {
    // positive index --> storedVersion is newer
    // zero index --> same versions
    // negative index --> packageVersion is newer
    int index = 0;

    if (storedVersionName == null || packageVersionName == null) {
      return index;
    }

    Log.v("WelmeTra", "version: " + packageVersionName + " --> " + storedVersionName);

    try {
      String majorMinorMaintV1[] = storedVersionName.split("\\.");
      String majorMinorMaintV2[] = packageVersionName.split("\\.");

      if (majorMinorMaintV1 == null || majorMinorMaintV1.length < 3) {
        return index;
      }

      if (majorMinorMaintV2 == null || majorMinorMaintV2.length < 3) {
        return index;
      }

      int i = 0;
      int v1 = Integer.parseInt(majorMinorMaintV1[i]);
      int v2 = Integer.parseInt(majorMinorMaintV2[i]);

      if (v1 > v2) {
        return 1;
      } else if (v1 < v2) {
        return -1;
      }

      ++i;
      v1 = Integer.parseInt(majorMinorMaintV1[i]);
      v2 = Integer.parseInt(majorMinorMaintV2[i]);

      if (v1 > v2) {
        return 1;
      } else if (v1 < v2) {
        return -1;
      }

      ++i;
      v1 = Integer.parseInt(majorMinorMaintV1[i]);
      v2 = Integer.parseInt(majorMinorMaintV2[i]);

      if (v1 > v2) {
        return 1;
      } else if (v1 < v2) {
        return -1;
      }
    } catch (Exception ev) {
    }


    return index;
  }

  /**
   * Returns null when context is null or the package lookup fails.
   */
  public static String getVersionName(Context context) {
    String version = null;

    if (context != null) {
      try {
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        version = pi.versionName;
      } catch (PackageManager.NameNotFoundException ev) {
      }
    }

    return version;
  }

  /**
   * Same as compareVersionNames but only the first two parts count, so "1.4.0" and "1.4.7" give 0.
   */
  public static int compareMajorMinor(String storedVersionName, String packageVersionName) {
    // positive index --> storedVersion is newer
    // zero index --> same versions
    // negative index --> packageVersion is newer
    int index = 0;

    if (storedVersionName == null || packageVersionName == null) {
      return index;
    }

    try {
      String majorMinorMaintV1[] = storedVersionName.split("\\.");
      String majorMinorMaintV2[] = packageVersionName.split("\\.");

      if (majorMinorMaintV1 == null || majorMinorMaintV1.length < 2) {
        return index;
      }

      if (majorMinorMaintV2 == null || majorMinorMaintV2.length < 2) {
        return index;
      }

      int i = 0;
      int v1 = Integer.parseInt(majorMinorMaintV1[i]);
      int v2 = Integer.parseInt(majorMinorMaintV2[i]);

      if (v1 > v2) {
        return 1;
      } else if (v1 < v2) {
        return -1;
      }

      ++i;
      v1 = Integer.parseInt(majorMinorMaintV1[i]);
      v2 = Integer.parseInt(majorMinorMaintV2[i]);

      if (v1 > v2) {
        return 1;
      } else if (v1 < v2) {
        return -1;
      }
    } catch (Exception ev) {
    }


    return index;
  }

  /**
   * Starts a new thread on each call; nothing waits for it, and its result appears only in shared
   * preferences.
   */
  public static void startVersionCheck(Context context) {
    VersionChecker checker = new VersionChecker(context);
    checker.start();
  }

}
