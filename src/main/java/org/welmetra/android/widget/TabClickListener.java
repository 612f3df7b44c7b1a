/*
 * Forwards a click on one tab to the owning widget's listener, passing the tab's index, which is
 * fixed at construction, and marking the change as manual.
 */
package org.welmetra.android.widget;

import android.view.View;

class TabClickListener implements View.OnClickListener {
	final TabWidget tabWidget;
	private final int tabIndex;

	TabClickListener(TabWidget widget, int index) {
		this.tabWidget = widget;
		tabIndex = index;
	}

	@Override
	public void onClick(View v) {
		// The manual flag is true because this path only runs from a click.
		tabWidget.listener.onTabChanged(tabIndex, true);
	}

}
