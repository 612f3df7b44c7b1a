/*
 * Keeps the tab strip in step with its pager and forwards each pager event to the strip's delegate
 * listener, if one is set.
 */
package org.welmetra.android.market;

class TabPageChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener {
	final PagerSlidingTabStrip strip;

	TabPageChangeListener(PagerSlidingTabStrip strip) {
		this.strip = strip;
	}

	@Override
	public void onPageSelected(int position) {
		if (strip.delegatePageListener != null) {
			strip.delegatePageListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		strip.currentPosition = position;
		strip.currentPositionOffset = positionOffset;
		// The scroll offset is the page fraction times the current tab's width, so offset 0.5 on a
		// 200-pixel tab scrolls 100 pixels.
		strip.scrollToChild(position,
				(int) (positionOffset * strip.tabsContainer.getChildAt(position).getWidth()));

		strip.invalidate();

		if (strip.delegatePageListener != null) {
			strip.delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == android.support.v4.view.ViewPager.SCROLL_STATE_IDLE) {
			// When scrolling stops, the strip snaps to the pager's current item with no offset.
			strip.scrollToChild(strip.pager.getCurrentItem(), 0);
		}

		if (strip.delegatePageListener != null) {
			strip.delegatePageListener.onPageScrollStateChanged(state);
		}
	}
}
