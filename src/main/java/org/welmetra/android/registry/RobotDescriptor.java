/*
 * Base for robot descriptions: each subclass returns constant metadata, and the constructor uses
 * some of it to build one launch Intent. The intent carries a fixed action, a component made from
 * the two constructor arguments, a category from getBasePackage and the display name as an extra.
 * connectionTypeName turns the connection codes into readable names.
 */
package org.welmetra.android.registry;

import android.content.ComponentName;
import android.content.Intent;

public abstract class RobotDescriptor {
	private final Intent intent;

	RobotDescriptor(String targetPackage, String basePackage) {
		// Built in the constructor through abstract methods, so overrides run before any subclass
		// constructor body and must not depend on subclass fields.
		intent = buildIntent(targetPackage, basePackage);
	}

	private Intent buildIntent(String targetPackage, String basePackage) {
		Intent intent = new Intent("roboid.intent.action.ROBOT");
		// ComponentName takes the package first and the class name second, so the first
		// constructor argument is the package and the second the class.
		intent.setComponent(new ComponentName(targetPackage, basePackage));
		intent.addCategory(getBasePackage());
		intent.putExtra("roboid.intent.extra.ROBOT_DEVICE", getDisplayName());
		return intent;
	}

	/**
	 * Unknown codes, 0 included, map to an empty string.
	 */
	public static String connectionTypeName(int connectionType) {
		switch (connectionType) {
		case 2:
			return "bluetooth";

		case 1:
			return "zigbee";

		case 3:
			return "bluetooth low energy";

		default:
			return "";
		}
	}

	public abstract String getBasePackage();

	public abstract String getTargetPackage();

	public abstract int getNameResId();

	public abstract int getShortNameResId();

	public abstract int getMakerResId();

	public abstract int getVendorResId();

	public abstract int getConnectionType();

	public abstract String getDisplayName();

	public abstract boolean supportsConnection(int connectionType);

	public abstract int getIconResId();

	public abstract int getSplashResId();

	public abstract int getPreferencesResId();

	public abstract int getPriority();

	/**
	 * Returns the same Intent each time, so changes made by one caller are seen by the next.
	 */
	public Intent getIntent() {
		return intent;
	}
}
