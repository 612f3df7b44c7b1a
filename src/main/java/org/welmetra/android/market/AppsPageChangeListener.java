/*
 * Toggles the activity's toolbar buttons and registration panel as the pager moves. Page 0 hides
 * the category and robot buttons and every other page shows them; the registration panel is
 * visible only on page 1. onPageScrolled applies the same rules only when the position differs
 * from activity.defaultPage, which it updates so repeated scroll events for one page do no work.
 */
package org.welmetra.android.market;

import android.view.View;

class AppsPageChangeListener implements android.support.v4.view.ViewPager.OnPageChangeListener {

	final AppsActivity activity;
	
	AppsPageChangeListener(AppsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageScrolled(int position, float weight, int weightSum) {
		if (position != activity.defaultPage) {
			activity.defaultPage = position;
			if (position == 0) {
				activity.categoryButton.setVisibility(View.GONE);
				activity.robotButton.setVisibility(View.GONE);
			}
			else {
				activity.categoryButton.setVisibility(View.VISIBLE);
				activity.robotButton.setVisibility(View.VISIBLE);
			}
			// INVISIBLE rather than GONE keeps the panel's space in the layout on the other pages.
			activity.registrationPanel.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageSelected(int position) {
		if (position == 0) {
			activity.categoryButton.setVisibility(View.GONE);
			activity.robotButton.setVisibility(View.GONE);
		}
		else {
			activity.categoryButton.setVisibility(View.VISIBLE);
			activity.robotButton.setVisibility(View.VISIBLE);
		}
		activity.registrationPanel.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
	}

}
