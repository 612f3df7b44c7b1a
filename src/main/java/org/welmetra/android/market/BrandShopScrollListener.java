/*
 * Scroll listener tied to a BrandShopActivity; both of its callbacks are empty, so attaching it
 * changes nothing about scrolling.
 */
package org.welmetra.android.market;

import android.widget.AbsListView;

class BrandShopScrollListener implements AbsListView.OnScrollListener {

	final BrandShopActivity activity;
	
	BrandShopScrollListener(BrandShopActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

}
