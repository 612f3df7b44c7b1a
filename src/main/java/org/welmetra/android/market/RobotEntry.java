package org.welmetra.android.market;

/**
 * One row of the robot filter: the robot's package id ("all" for every robot), its name and its
 * icon as resource ids (icon 0 for none).
 */
final class RobotEntry {

	final String id;
	final int name;
	final int iconRes;

	RobotEntry(String id, int name, int iconRes) {
		this.id = id;
		this.name = name;
		this.iconRes = iconRes;
	}

}
