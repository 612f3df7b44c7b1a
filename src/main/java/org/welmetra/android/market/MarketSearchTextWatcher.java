/*
 * Toggles the market search bar's buttons on each text change: typed text shows clear and submit
 * and hides voice, and an empty field reverses that.
 */
package org.welmetra.android.market;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class MarketSearchTextWatcher implements TextWatcher {

	final MarketActivity activity;
	
	MarketSearchTextWatcher(MarketActivity activity) {
		this.activity = activity;
	}

	@Override
	public void afterTextChanged(Editable text) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int before, int count) {
		
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		if (text.length() > 0) {
			activity.clearButton.setVisibility(View.VISIBLE);
			activity.submitButton.setVisibility(View.VISIBLE);
			activity.voiceButton.setVisibility(View.GONE);
		}
		else {
			// GONE rather than INVISIBLE, so the hidden buttons give up their space in the layout.
			activity.clearButton.setVisibility(View.GONE);
			activity.submitButton.setVisibility(View.GONE);
			activity.voiceButton.setVisibility(View.VISIBLE);
		}
	}

}
