/*
 * When this tab is clicked, switches the tab strip's pager to the tab's page with a smooth scroll.
 */
package org.welmetra.android.market;

import android.view.View;

class TabClickListener implements View.OnClickListener {
	final PagerSlidingTabStrip strip;
	private final int position;

	TabClickListener(PagerSlidingTabStrip strip, int position) {
		this.strip = strip;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		// When clicked, update the displayed item
		strip.pager.setCurrentItem(position, true);
	}
}
