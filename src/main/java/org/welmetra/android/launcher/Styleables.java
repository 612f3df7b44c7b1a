package org.welmetra.android.launcher;

/**
 * Attribute sets that the platform keeps private, listed here by their public attribute ids.
 */
public final class Styleables {

    /** The panel backgrounds of an alert dialog, in ascending id order. */
    public static final int[] AlertDialog = {
            android.R.attr.fullDark, android.R.attr.topDark, android.R.attr.centerDark,
            android.R.attr.bottomDark, android.R.attr.fullBright, android.R.attr.topBright,
            android.R.attr.centerBright, android.R.attr.bottomBright, android.R.attr.bottomMedium,
            android.R.attr.centerMedium
    };

    private Styleables() {
    }
}
