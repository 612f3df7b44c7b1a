/*
 * Describes Albert School, which shares the Albert service class but has its own target package
 * and preferences. It reports connection type 3, so findRobot matches it only with 3, even though
 * supportsConnection also accepts 2.
 */
package org.welmetra.android.registry;

import org.welmetra.android.launcher.R;

public final class AlbertSchoolRobot extends RobotDescriptor {
	AlbertSchoolRobot(String packageName) {
		super(packageName, "kr.dalbevio.physical.albert.AlbertService");
	}

	@Override
	public String getBasePackage() {
		return "kr.dalbevio.physical.albert";
	}

	@Override
	public String getTargetPackage() {
		// Distinct target so findRobotByTarget can tell it from plain Albert.
		return "kr.dalbevio.physical.albert.school";
	}

	@Override
	public int getNameResId() {
		return R.string.albert_school_name;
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
		// Unlike the other Albert descriptors, vendor and maker are the same string.
		return R.string.dalbevio_korea;
	}

	@Override
	public int getConnectionType() {
		// 3 is named "bluetooth low energy" by connectionTypeName.
		return 3;
	}

	@Override
	public String getDisplayName() {
		return "Albert School";
	}

	@Override
	public boolean supportsConnection(int connectionType) {
		return (connectionType == 3) || (connectionType == 2);
	}

	@Override
	public int getIconResId() {
		return R.drawable.ic_dalbevio_albert;
	}

	@Override
	public int getSplashResId() {
		return R.drawable.splash_albert;
	}

	@Override
	public int getPreferencesResId() {
		return R.xml.preferences_albert_school;
	}

	@Override
	public int getPriority() {
		// 0 is the lowest priority among the registered descriptors.
		return 0;
	}
}
