/*
 * Starts a market search when the keyboard's search action fires: reads the keyword text first,
 * then hides and clears the search box and searches with it.
 */
package org.welmetra.android.market;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorListener implements TextView.OnEditorActionListener {

	final MarketActivity activity;

	SearchEditorListener(MarketActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			String keyword = activity.keywordView.getText().toString();
			activity.hideSearch();
			activity.clearSearch();
			activity.startSearch(keyword);
			return true;
		}
		// Other actions return false, leaving them to the default editor handling.
		return false;
	}

}
