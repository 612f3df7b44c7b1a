package org.welmetra.android.market;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

/**
 * Keyword field of the search bars. It suggests the keywords searched before, which are kept in
 * the search history database. Picking a suggestion searches for it, and BACK while typing
 * dismisses the search.
 */
public class SearchTextView extends AutoCompleteTextView {

	final ArrayAdapter historyAdapter;
	SearchCallback keywordListener;

	public SearchTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		historyAdapter = AutoCompleteAdapter.getInstance(context);
		setAdapter(historyAdapter);
		setOnItemClickListener(new SearchSuggestionClickListener(this));
		post(new LoadHistoryRunnable(this));
	}

	void setSearchListener(SearchCallback listener) {
		keywordListener = listener;
	}

	/**
	 * Puts the keyword first in the suggestions and stores it in the history.
	 */
	void saveKeyword(String keyword) {
		historyAdapter.remove(keyword);
		historyAdapter.insert(keyword, 0);
		post(new SearchRunnable(this, keyword));
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& !isPopupShowing() && keywordListener != null) {
			keywordListener.onClear();
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}

}
