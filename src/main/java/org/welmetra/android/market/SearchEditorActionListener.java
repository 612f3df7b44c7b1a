/*
 * Runs a search when the keyboard's search action is pressed, in the same order as the submit
 * button.
 */
package org.welmetra.android.market;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {

	final BaseSearchActivity activity;
	
	SearchEditorActionListener(BaseSearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		boolean result = false;
		// Only IME_ACTION_SEARCH is consumed and returns true; every other action returns false
		// and keeps its default handling.
		switch (actionId) {
		case EditorInfo.IME_ACTION_SEARCH:
			// The text is read before clearKeyword empties the field.
			String keyword = activity.searchText.getText().toString();
			activity.showSearchMode();
			activity.clearKeyword();
			activity.searchFor(keyword);
			result = true;
		}
		return result;
	}

}
