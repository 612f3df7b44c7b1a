/*
 * After the strip's layout, scrolls it to the pager's current tab.
 */
package org.welmetra.android.market;

import android.view.ViewTreeObserver;

class TabsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final PagerSlidingTabStrip strip;

	TabsLayoutListener(PagerSlidingTabStrip strip) {
		this.strip = strip;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout() {
		// The listener removes itself first, so this runs only for the first layout pass.
		strip.getViewTreeObserver().removeGlobalOnLayoutListener(this);

		strip.currentPosition = strip.pager.getCurrentItem();
		strip.scrollToChild(strip.currentPosition, 0);
	}
}
