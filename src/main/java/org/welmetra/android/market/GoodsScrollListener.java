/*
 * Scroll listener for the goods grid that keeps its fragment; both callbacks are empty.
 */
package org.welmetra.android.market;

import android.widget.AbsListView;

class GoodsScrollListener implements AbsListView.OnScrollListener {
	
	final GoodsGridFragment fragment;
	
	GoodsScrollListener(GoodsGridFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
	}

}
