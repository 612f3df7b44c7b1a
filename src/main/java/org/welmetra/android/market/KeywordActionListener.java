/*
 * Runs a search when the keyboard's search action fires, using the text in the activity's keyword
 * field.
 */
package org.welmetra.android.market;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class KeywordActionListener implements TextView.OnEditorActionListener {
	final AppsActivity activity;

	KeywordActionListener(AppsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;

		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			final String keyword = activity.keywordInput.getText().toString();

			activity.showTitlePanel();
			activity.clearKeyword();

			activity.startSearch(keyword);

			handled = true;
		}

		// Returning false for other actions leaves them to the editor's default handling.
		return handled;
	}
}
