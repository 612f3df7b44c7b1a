/*
 * Feature check that always reports the feature as unsupported.
 */
package org.welmetra.android.util;

public final class FeatureFlags
{

	public static boolean isSupported() {
		return false;
	}
}
