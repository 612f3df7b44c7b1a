/*
 * Passes the history keyword the user tapped to the search view's keyword listener as a query;
 * nothing happens when no listener is set.
 */
package org.welmetra.android.market;

import android.view.View;
import android.widget.AdapterView;

class SearchSuggestionClickListener implements AdapterView.OnItemClickListener {
	final SearchTextView view;

	SearchSuggestionClickListener(SearchTextView view) {
		this.view = view;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		if (view.keywordListener != null) {
			view.keywordListener.onQuery((String) view.historyAdapter.getItem(position));
		}
	}
}
