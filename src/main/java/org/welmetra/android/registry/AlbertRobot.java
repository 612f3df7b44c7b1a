/*
 * Describes plain Albert, launched through the shared Albert service class, with equal base and
 * target packages. findRobot matches it with connection type 2 and display name "Albert".
 */
package org.welmetra.android.registry;

import org.welmetra.android.launcher.R;

public final class AlbertRobot extends RobotDescriptor {
	AlbertRobot(String packageName) {
		// This service class is also used by the Bluetooth and school descriptors, which differ in
		// target package.
		super(packageName, "kr.dalbevio.physical.albert.AlbertService");
	}

	@Override
	public String getBasePackage() {
		return "kr.dalbevio.physical.albert";
	}

	@Override
	public String getTargetPackage() {
		// findRobotByTarget returns this descriptor for this exact package only, not for its .bt
		// or .school variants.
		return "kr.dalbevio.physical.albert";
	}

	@Override
	public int getNameResId() {
		return R.string.albert_name;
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
		return 2;
	}

	@Override
	public String getDisplayName() {
		return "Albert";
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
		return R.xml.preferences_albert;
	}

	@Override
	public int getPriority() {
		// Same priority as Alpha and Albert Pop.
		return 1;
	}
}
