/*
 * Describes Albert Pop, whose intent names its own service class and whose base and target
 * packages are the same. findRobot matches it only with connection type 2 and display name "Albert
 * Pop", although supportsConnection also accepts 3.
 */
package org.welmetra.android.registry;

import org.welmetra.android.launcher.R;

public final class AlbertPopRobot extends RobotDescriptor {
	AlbertPopRobot(String packageName) {
		// The service class becomes the intent component's class inside the caller's package.
		super(packageName, "kr.dalbevio.physical.albert.pop.AlbertPopService");
	}

	@Override
	public String getBasePackage() {
		return "kr.dalbevio.physical.albert.pop";
	}

	@Override
	public String getTargetPackage() {
		// Equal to the base package, so a lookup by target package finds this descriptor.
		return "kr.dalbevio.physical.albert.pop";
	}

	@Override
	public int getNameResId() {
		return R.string.albert_pop_name;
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
		return "Albert Pop";
	}

	@Override
	public boolean supportsConnection(int connectionType) {
		// Accepts 2 and 3, while getConnectionType reports only 2.
		return (connectionType == 3) || (connectionType == 2);
	}

	@Override
	public int getIconResId() {
		return R.drawable.ic_dalbevio_albert_pop;
	}

	@Override
	public int getSplashResId() {
		return R.drawable.splash_albert_pop;
	}

	@Override
	public int getPreferencesResId() {
		return R.xml.preferences_albert_pop;
	}

	@Override
	public int getPriority() {
		return 1;
	}
}
