/*
 * Supplies the indicator color to draw for a tab position.
 */
package org.welmetra.android.market;

public interface TabColorizer {

	int getIndicatorColor(int position);

}
