/*
 * Pairs a list adapter with a page loader over one shared item list. SearchAppListManager
 * overrides load.
 */
package org.welmetra.android.market;

import android.content.Context;

import java.util.ArrayList;

class AppListManager {

    private final AppListAdapter adapter;

    final AppListLoader loader;

    /**
     * The adapter holds this same list object, so the list is refilled in place and never
     * replaced.
     */
    private final ArrayList items = new ArrayList();

    AppListManager(Context context, int loaderId) {
        adapter = new AppListAdapter(context, items);
        loader = new AppListLoader(loaderId);
    }

    void cancelLoading() {
        loader.reset();
    }

    void load(Context context, AppListCallback callback, String categoryId,
            String language, String country, String query, int pageIndex,
            int pageSize) {
        loader.loadPage(context, callback, categoryId, language, country,
                query, pageIndex, pageSize);
    }

    /**
     * Copies the given items into the shared list and notifies the adapter. An empty list clears
     * the display.
     */
    void setItems(ArrayList items) {
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

    AppListAdapter getAdapter() {
        return adapter;
    }

}
