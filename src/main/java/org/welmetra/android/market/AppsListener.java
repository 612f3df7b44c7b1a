/*
 * Relays search callbacks to AppsActivity, restoring the title panel and clearing the keyword
 * before any query starts a new search.
 */
package org.welmetra.android.market;

class AppsListener implements SearchCallback {

	final AppsActivity activity;

	AppsListener(AppsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClear() {
		activity.showTitlePanel();
		activity.clearKeyword();
	}

	@Override
	public void onQuery(String keyword) {
		activity.showTitlePanel();
		activity.clearKeyword();
		activity.startSearch(keyword);

	}

}
