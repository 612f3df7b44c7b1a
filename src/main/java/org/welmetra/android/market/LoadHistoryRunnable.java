/*
 * When run, loads saved search history into the given view's history adapter through the shared
 * history manager.
 */
package org.welmetra.android.market;

class LoadHistoryRunnable implements Runnable {
	final SearchTextView view;

	LoadHistoryRunnable(SearchTextView view) {
		this.view = view;
	}

	@Override
	public void run() {
		SearchHistoryManager.getInstance().loadHistory(view.getContext(), view.historyAdapter);
	}
}
