/*
 * Forwards the search field's callbacks to BaseSearchActivity: clearing returns to the title bar
 * and empties the field, and a query does the same and then searches for the text.
 */
package org.welmetra.android.market;

class SearchCallbackAdapter implements SearchCallback {

	final BaseSearchActivity activity;
	
	SearchCallbackAdapter(BaseSearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClear() {
		activity.showSearchMode();
		activity.clearKeyword();
	}

	@Override
	public void onQuery(String text) {
		activity.showSearchMode();
		activity.clearKeyword();
		activity.searchFor(text);
	}

}
