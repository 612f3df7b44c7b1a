/*
 * Scroll listener for NoticeListActivity whose scroll and scroll-state callbacks both have empty
 * bodies and take no action.
 */
package org.welmetra.android.market;

import android.widget.AbsListView;

class NoticeListScrollListener implements AbsListView.OnScrollListener {

	final NoticeListActivity activity;

	NoticeListScrollListener(NoticeListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

}
