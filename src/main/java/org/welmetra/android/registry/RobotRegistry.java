/*
 * Holds one descriptor for each supported robot, all built with the app's own package name, and
 * looks them up. findRobot needs both the connection type and the display name to match, while
 * findRobotByTarget matches only the target package. Both scan in insertion order, return the
 * first match, and return null for a null key or no match.
 */
package org.welmetra.android.registry;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

public final class RobotRegistry {
	private final ArrayList robots = new ArrayList();

	public RobotRegistry(Context context) {
		String packageName = context.getPackageName();

		robots.add(new AlphaRobot(packageName));
		robots.add(new AlbertRobot(packageName));
		robots.add(new AlbertPopRobot(packageName));
		robots.add(new AlbertBtRobot(packageName));
		// Albert School reports type 3, so findRobot(2, "Albert School") returns null.
		robots.add(new AlbertSchoolRobot(packageName));
	}

	public ArrayList getRobots() {
		// Returns the live list, so callers' changes affect later lookups.
		return robots;
	}

	public RobotDescriptor findRobot(int connectionType, String robotDisplayName) {
		if (robotDisplayName == null)
			return null;

		Iterator iterator = robots.iterator();
		while (iterator.hasNext()) {
			RobotDescriptor descriptor = (RobotDescriptor) iterator.next();

			// Both must match: findRobot(3, "Albert") returns null because Albert reports type 2.
			if ((connectionType == descriptor.getConnectionType()) && (robotDisplayName.equals(descriptor.getDisplayName())))
				return descriptor;
		}

		return null;
	}

	public RobotDescriptor findRobotByTarget(String packageName) {
		if (packageName == null)
			return null;

		Iterator iterator = robots.iterator();
		while (iterator.hasNext()) {
			RobotDescriptor descriptor = (RobotDescriptor) iterator.next();

			if (packageName.equals(descriptor.getTargetPackage()))
				return descriptor;
		}

		return null;
	}
}
