/*
 * When run, saves one keyword to the search history through SearchHistoryManager's shared
 * instance, using the search view's context.
 */
package org.welmetra.android.market;

class SearchRunnable implements Runnable {

    final SearchTextView searchView;

    private final String query;

    SearchRunnable(SearchTextView searchView, String t) {
        this.searchView = searchView;
        this.query = t;
    }
    @Override
    public void run() {
        SearchHistoryManager manager = SearchHistoryManager
                .getInstance();
        manager.saveKeyword(searchView.getContext(), query);
    }
}
