/*
 * Describes Albert over Bluetooth: it launches the same service class as Albert but is looked up
 * by its own target package. Its connection type, 2, is what findRobot matches, while
 * supportsConnection accepts 2 or 3.
 */
package org.welmetra.android.registry;

import org.welmetra.android.launcher.R;

public final class AlbertBtRobot extends RobotDescriptor {
	AlbertBtRobot(String packageName) {
		// The service class becomes the intent component's class, inside the package the registry
		// passes.
		super(packageName, "kr.dalbevio.physical.albert.AlbertService");
	}

	@Override
	public String getBasePackage() {
		return "kr.dalbevio.physical.albert";
	}

	@Override
	public String getTargetPackage() {
		// findRobotByTarget matches this value, so it must differ from the other descriptors.
		return "kr.dalbevio.physical.albert.bt";
	}

	@Override
	public int getNameResId() {
		return R.string.albert_bt_name;
	}

	@Override
	public int getShortNameResId() {
		return R.string.albert_name;
	}

	@Override
	public int getMakerResId() {
		return R.string.dalbevio_korea;
	}

	@Override
	public int getVendorResId() {
		return R.string.skt_korea;
	}

	@Override
	public int getConnectionType() {
		// 2 is named "bluetooth" by connectionTypeName.
		return 2;
	}

	@Override
	public String getDisplayName() {
		return "Albert BT";
	}

	@Override
	public boolean supportsConnection(int connectionType) {
		return (connectionType == 3) || (connectionType == 2);
	}

	@Override
	public int getIconResId() {
		return R.drawable.ic_dalbevio_albert_bt;
	}

	@Override
	public int getSplashResId() {
		return R.drawable.splash_albert_bt;
	}

	@Override
	public int getPreferencesResId() {
		return R.xml.preferences_albert_bt;
	}

	@Override
	public int getPriority() {
		// Returns 3, the highest value among the descriptors built in RobotRegistry.
		return 3;
	}
}
