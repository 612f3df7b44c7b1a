/*
 * Describes Alpha, launched through its own service class, with equal base and target packages.
 * findRobot matches it with connection type 2 and display name "Alpha"; the same category also
 * picks its channel ids in the navigation action.
 */
package org.welmetra.android.registry;

import org.welmetra.android.launcher.R;

public final class AlphaRobot extends RobotDescriptor {
	AlphaRobot(String packageName) {
		// The service class becomes the intent component's class inside the caller's package.
		super(packageName, "kr.dalbevio.physical.alpha.AlphaService");
	}

	@Override
	public String getBasePackage() {
		return "kr.dalbevio.physical.alpha";
	}

	@Override
	public String getTargetPackage() {
		// The lookup key for findRobotByTarget.
		return "kr.dalbevio.physical.alpha";
	}

	@Override
	public int getNameResId() {
		return R.string.alpha_name;
	}

	@Override
	public int getShortNameResId() {
		return R.string.alpha_name;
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
		return "Alpha";
	}

	@Override
	public boolean supportsConnection(int connectionType) {
		// Accepts 2 and 3, while getConnectionType reports only 2.
		return (connectionType == 3) || (connectionType == 2);
	}

	@Override
	public int getIconResId() {
		return R.drawable.ic_dalbevio_alpha;
	}

	@Override
	public int getSplashResId() {
		return R.drawable.splash_alpha;
	}

	@Override
	public int getPreferencesResId() {
		return R.xml.preferences_alpha;
	}

	@Override
	public int getPriority() {
		return 1;
	}
}
