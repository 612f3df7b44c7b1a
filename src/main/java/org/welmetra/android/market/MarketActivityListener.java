/*
 * Search callbacks for MarketActivity: a clear and a query both hide and clear the search box, and
 * a query then starts the search.
 */
package org.welmetra.android.market;

class MarketActivityListener implements SearchCallback {

	final MarketActivity activity;

	MarketActivityListener(MarketActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClear() {
		activity.hideSearch();
		activity.clearSearch();
	}

	@Override
	public void onQuery(String keyword) {
		activity.hideSearch();
		activity.clearSearch();
		activity.startSearch(keyword);
	}

}
