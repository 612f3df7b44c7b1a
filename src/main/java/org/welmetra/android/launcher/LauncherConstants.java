/*
 * Public final class with no members declared.
 */
package org.welmetra.android.launcher;

public final class LauncherConstants {
}
